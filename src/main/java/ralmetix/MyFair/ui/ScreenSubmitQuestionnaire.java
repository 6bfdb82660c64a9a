/*
 * Screen that finishes a questionnaire session by packing the collected answers into JSON and
 * handing them to a background queue. onCreate snapshots the answered items, the skipped questions
 * and an optional scan ID from the intent. A button tap runs the inner AsyncTask, which shows a
 * progress dialog, builds the payload and enqueues it plus one item per photo, then marks the
 * shared answer set as sent and completed in the database. Static state in CommonHelper and
 * QnAManager supplies the IDs and must be populated beforehand. On success the screen returns
 * RESULT_OK and closes; otherwise it shows a toast and stays open. NFC foreground dispatch is
 * switched on only while the screen is resumed.
 */
package ralmetix.MyFair.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ralmetix.AndroidHelper.DisplayablesHelper;
import ralmetix.AndroidHelper.queue.QueueItem;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.R;
import ralmetix.MyFair.db.MyFairQueueManager;
import ralmetix.MyFair.db.MyFairQueueMonitor;
import ralmetix.MyFair.model.Answer;
import ralmetix.MyFair.model.PhotoAnswer;
import ralmetix.MyFair.model.QuestionnaireAnswer;
import ralmetix.MyFair.model.QuestionnaireAnswers;
import ralmetix.MyFair.model.QuestionnaireItem;
import ralmetix.MyFair.model.SectionAnswer;
import ralmetix.MyFair.model.SkippedQuestion;
import ralmetix.MyFair.webservice.GsonUtils;
import ralmetix.Questionnaires.QnAManager;

import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;

public class ScreenSubmitQuestionnaire extends Activity {

    /**
     * Dialog IDs are passed to showDialog and removeDialog and matched in onCreateDialog, so the
     * two values must stay distinct.
     */
    public static final int DB_SUBMIT_PROGRESS_DIALOG_ID = 55;
    public static final int WS_SUBMIT_PROGRESS_DIALOG_ID = 33;

    /**
     * Intent key for a Parcelable array of SkippedQuestion objects supplied by the caller.
     */
    public static final String EXTRA_SKIPPED_QUESTIONS = "EXTRA_SKIPPED_QUESTIONS";


    /**
     * Stays null below API 10 or on devices without NFC, and the lifecycle methods check for that.
     */
    private NfcAdapter mAdapter;
    private PendingIntent mPendingIntent;

    /**
     * Snapshot of the questionnaire items taken in onCreate; submission reads answers from this
     * array, not from the live list.
     */
    private QuestionnaireItem[] completedQuestionnaire;

    private LinearLayout buttonsLayout;

    private SkippedQuestion[] skippedQuestions;



    private TextView txtSubmissionPrompt;

    private Button btnSubmit;


    /**
     * Optional; it is only added to the payload when the intent carried one.
     */
    private UUID scanID;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view lookups below depend on this layout having been set first.
        setContentView(R.layout.formstartsubmitting);
        super.onCreate(savedInstanceState);

        // NfcAdapter.getDefaultAdapter(Context) exists from API 10, hence the version guard.
        if(Build.VERSION.SDK_INT >= 10)
        {
            mAdapter = NfcAdapter.getDefaultAdapter(this);
            // SINGLE_TOP routes tag intents to onNewIntent of this instance instead of starting a
            // new copy of the activity.
            mPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }

        // If the shared list is null the array stays null, and submission then enqueues nothing
        // yet still reports success.
        if(QnAManager.InitiallyFetchedQuestionnaire != null)
            this.completedQuestionnaire = QnAManager.InitiallyFetchedQuestionnaire.toArray(new QuestionnaireItem[0]);

        txtSubmissionPrompt = (TextView) findViewById(R.id.txtSubmitPrompt);


        buttonsLayout = (LinearLayout) findViewById(R.id.submissionButtonsLayout);
        btnSubmit = (Button) findViewById(R.id.btnSavePollAnswers);

        txtSubmissionPrompt.setText(getString(R.string.submit_prompt));

        
        // INVISIBLE hides the alternative buttons but keeps their layout space, while the submit
        // button is forced visible.
        buttonsLayout.setVisibility(View.INVISIBLE);
        btnSubmit.setVisibility(View.VISIBLE);

        try {
            Parcelable[] temp = getIntent().getParcelableArrayExtra(EXTRA_SKIPPED_QUESTIONS);
            if (temp != null) {
                // The elements are copied into a typed array because the Parcelable[] returned by
                // the intent cannot be cast to SkippedQuestion[].
                this.skippedQuestions = new SkippedQuestion[temp.length];
                System.arraycopy(temp, 0, this.skippedQuestions, 0, skippedQuestions.length);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }

        // Null when the caller sent no scan ID.
        this.scanID = (UUID) this.getIntent().getSerializableExtra("EXTRA_SCAN_ID");

    }

    //region Back Press Actions
    @Override
    public void onBackPressed() {

        // Tells the caller the questionnaire was not submitted, as opposed to RESULT_OK from a
        // successful submission.
        setResult(RESULT_CANCELED);
        super.onBackPressed();

    }
    //endregion

    public void submitQuestionnaireNow(View v){

        // A new task is created on every tap because an AsyncTask instance can only be executed
        // once.
        QuestionnaireSubmitter WSSubmissionTask = new QuestionnaireSubmitter(QuestionnaireSubmitter.WEB_SERVICE_SUBMISSION);
        WSSubmissionTask.execute();

    }
	
	public void submitQuestionnaireLater(View v){
		
		QuestionnaireSubmitter DBSubmissionTask = new QuestionnaireSubmitter(QuestionnaireSubmitter.DATABASE_SUBMISSION);
		DBSubmissionTask.execute();

	}

    /**
     * Runs a submission off the UI thread in one of two modes; the mode selects the progress
     * dialog and the work done in doInBackground.
     */
    private class QuestionnaireSubmitter extends AsyncTask<Void, Void, Boolean>{

        public static final int WEB_SERVICE_SUBMISSION = 1;
        public static final int DATABASE_SUBMISSION = 2;

        private int mode;

        public QuestionnaireSubmitter(int mode) {
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the dialog appears before any work
            // starts.
            switch(this.mode){
                case WEB_SERVICE_SUBMISSION:
                   showDialog(WS_SUBMIT_PROGRESS_DIALOG_ID);
                    break;
                case DATABASE_SUBMISSION:
                    showDialog(DB_SUBMIT_PROGRESS_DIALOG_ID);
                    break;
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {

                // Only the web service mode has a case; any other mode skips the switch and
                // returns true.
                switch (this.mode) {
                    case WEB_SERVICE_SUBMISSION:

                        try {
                            // With no fetched questionnaire nothing is queued, but the method
                            // still returns true.
                            if (QnAManager.InitiallyFetchedQuestionnaire != null && QnAManager.InitiallyFetchedQuestionnaire.size() > 0) {

                                // Falls back to the current time further down when the caller
                                // supplied no completion date.
                                Date completionDate = (Date) getIntent().getSerializableExtra("EXTRA_COMPLETION_DATE");

                                QuestionnaireAnswers qAnswers = new QuestionnaireAnswers();

                                Vector<QuestionnaireAnswer> answers = new Vector<QuestionnaireAnswer>();

                                if (completedQuestionnaire != null && completedQuestionnaire.length > 0) {

                                     // Unanswered items are left out. For example, 5 items with 2
                                     // unanswered give 3 answers.
                                     for(QuestionnaireItem qItem : completedQuestionnaire){
                                         if(qItem.getAnswerOfQuestion() != null)
                                             answers.add(qItem.getAnswerOfQuestion());
                                    }

                                    // These reads need CommonHelper and QnAManager to be
                                    // populated; a null here is caught below, returns false and
                                    // shows the error toast.
                                    qAnswers.setID(CommonHelper.currentAnswerSet.getAnswerSetID());
                                    qAnswers.setQuestionnaireID(QnAManager.getCurrentQuestionnaire().getID());
                                    qAnswers.setBCardChip(CommonHelper.currentAnswerSet.getBCardChip());
                                    qAnswers.setEventID(CommonHelper.getSelectedEvent().getEventID());

                                    if(scanID != null)
                                        qAnswers.setScanID(scanID.toString());

                                    qAnswers.setStartedTime(QnAManager.startedDate);

                                    if(completionDate == null)
                                        completionDate = new Date();

                                    qAnswers.setEndedTime(completionDate);

                                    // Copies the Vector into an array in order, because the
                                    // payload takes an array.
                                    QuestionnaireAnswer[] questionnaireAnswers = new QuestionnaireAnswer[answers.size()];

                                    for(int i = 0; i < questionnaireAnswers.length; i++){
                                        questionnaireAnswers[i] = answers.elementAt(i);
                                    }

                                    qAnswers.setAnswers(questionnaireAnswers);

                                    // Skipped questions are set only when at least one exists;
                                    // otherwise the field is left unset.
                                    if(skippedQuestions != null && skippedQuestions.length > 0)
                                                qAnswers.setSkippedQuestions(skippedQuestions);

                                    qAnswers.setActivationCode(CommonHelper.getSelectedEvent().getActivationCode().getActivationCode());

                                    // The serialized JSON becomes the queue item's content; the
                                    // item is created unprocessed with priority 50.
                                    String json = GsonUtils.createGson().toJson(qAnswers);
                                    QueueItem item = new QueueItem(CommonHelper.CompanyID, json, 50, new Date(), null, MyFairQueueManager.QUESTIONNAIRE_ANSWERS_TYPE, false);


                                    // Starts the queue threads if needed before anything is added.
                                    if(isQueueActive()){

                                        if(item == null){
                                            item = new QueueItem();
                                            item.setCompanyName(CommonHelper.CompanyID);
                                            item.setContent(json);
                                            item.setPriority(50);
                                            item.setCreateDate(new Date());
                                            item.setItemType(MyFairQueueManager.QUESTIONNAIRE_ANSWERS_TYPE);
                                            item.setProcessed(false);
                                        }

                                        // The answer payload is queued before any of its photos.
                                        CommonHelper.queueManager.addToQueue(item);

                                        // A photo that cannot be queued does not fail the whole submission
                                        for (QuestionnaireAnswer qAnswer : qAnswers.getAnswers()) {
                                            // The try wraps a whole answer, so one bad file name
                                            // skips the rest of that answer's photos but not other
                                            // answers.
                                            try {
                                                if (qAnswer instanceof Answer) {
                                                    if (((Answer) qAnswer).getPhotoFileNames() != null && ((Answer) qAnswer).getPhotoFileNames().size() > 0) {

                                                        for (String fileName : ((Answer) qAnswer).getPhotoFileNames()) {

                                                            // The capture time in milliseconds is parsed from
                                                            // the text between the first underscore and the
                                                            // first dot. For example, "img_1500.jpg" gives 1500.
                                                            // A name with no dot makes subSequence throw, and
                                                            // that is caught below.
                                                            long milis = Long.parseLong((String) fileName.subSequence(fileName.indexOf("_") + 1,fileName.indexOf(".")));

                                                            PhotoAnswer photoItem = new PhotoAnswer(CommonHelper.currentAnswerSet.getAnswerSetID(), ((Answer) qAnswer).getQuestionID(),new Date(milis), fileName);

                                                            photoItem.setActivationCode(CommonHelper.getSelectedEvent().getActivationCode().getActivationCode());

                                                            String pJSON = GsonUtils.createGson().toJson(photoItem);

                                                            // Each photo becomes its own queue item, with
                                                            // priority 49 instead of the answers' 50.
                                                            QueueItem phItem = new QueueItem(CommonHelper.CompanyID, pJSON, 49, new Date(), null, MyFairQueueManager.PHOTO_ANSWER_TYPE, false);

                                                            CommonHelper.queueManager.addToQueue(phItem);

                                                        }
                                                    }
                                                }
                                            }
                                            catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        // The answer set is flagged and persisted only after
                                        // everything has been queued, so an earlier failure leaves
                                        // it unflagged.
                                        CommonHelper.currentAnswerSet.setHasBeenSent(true);
                                        CommonHelper.currentAnswerSet.setIsCompleted(true);

                                        CommonHelper.getDBManager(getApplicationContext()).getAnswerSetDao().update(CommonHelper.currentAnswerSet);
                                    }

                                    else{
                                        // Caught by the catch just below, which makes the task
                                        // return false.
                                        throw new Exception("Problem with re-instantiating queue during final submission.");
                                    }
                                }
                            }
                        }
                        catch(Exception ex) {
                            ex.printStackTrace();
                            return false;
                        }

                        break;
                }

                // Reached by a successful web service submission and by any other mode.
                return true;
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Removes whichever dialog onPreExecute showed for this mode, on the UI thread.
            switch(this.mode){
                case WEB_SERVICE_SUBMISSION:
                    removeDialog(WS_SUBMIT_PROGRESS_DIALOG_ID);
                    break;
                case DATABASE_SUBMISSION:
                    removeDialog(DB_SUBMIT_PROGRESS_DIALOG_ID);
                    break;
            }

            if(result){
                // Reset so the next questionnaire session starts from its first page.
                QnAManager.lastPageNumber = 0;
                setResult(RESULT_OK);
                finish();
            }
            else{
                // On failure the screen stays open, so the user can tap submit again.
                Toast.makeText(getApplicationContext(), getString(R.string.SUBMIT_ANSWERS_ERROR_MSG), Toast.LENGTH_LONG).show();
            }

        }

    }


    /**
     * Returns true as soon as any SectionAnswer in the list has the same section ID, compared as
     * strings ignoring case. Because result starts as true, an exception during the scan, such as
     * a null section ID, also yields true.
     */
    private boolean isContainedInList(Vector<QuestionnaireAnswer> answers, SectionAnswer sAnswer){

        boolean result = true;

        try{

            Iterator<QuestionnaireAnswer> iterator = answers.iterator();

            while( iterator.hasNext()){

                QuestionnaireAnswer qAnswer = iterator.next();

                if(qAnswer instanceof SectionAnswer){

                    if(((SectionAnswer) qAnswer).getSectionID().toString().equalsIgnoreCase(sAnswer.getSectionID().toString()))
                            return true;
                }


            }

            result = false;

        }

        catch(Exception ex){
            ex.printStackTrace();
        }

        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // An unrecognised ID leaves this null, so no dialog is created for it.
        ProgressDialog progressDialog = null;

        switch(id){

            case WS_SUBMIT_PROGRESS_DIALOG_ID:
                progressDialog = DisplayablesHelper.createProgressDialog(this, getString(R.string.PROGRESS_DIALOG_QUESTIONNAIRE_SUBMISSION_TITLE), getString(R.string.PROGRESS_DIALOG_QUESTIONNAIRE_SUBMISSION_PROMPT), true);
                break;
            case DB_SUBMIT_PROGRESS_DIALOG_ID:
                progressDialog = DisplayablesHelper.createProgressDialog(this, getString(R.string.PROGRESS_DIALOG_QUESTIONNAIRE_SAVE_TITLE), getString(R.string.PROGRESS_DIALOG_QUESTIONNAIRE_SAVE_PROMPT), true);
                break;

        }

        return progressDialog;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Foreground dispatch must be enabled while the activity is resumed so this screen, not
        // another app, receives tag intents.
        if(Build.VERSION.SDK_INT >= 10) {
            if (mAdapter != null) {
                mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(Build.VERSION.SDK_INT >= 10) {
            if (mAdapter != null) {
                // Foreground dispatch has to be disabled before the activity leaves the
                // foreground, which is why this sits in onPause.
                mAdapter.disableForegroundDispatch(this);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // NFC intents are captured by foreground dispatch but not acted on here
        if(Build.VERSION.SDK_INT >= 10) {
            if (intent.getAction().equalsIgnoreCase(NfcAdapter.ACTION_TAG_DISCOVERED)) {
            } else if (intent.getAction().equalsIgnoreCase(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            } else if (intent.getAction().equalsIgnoreCase(NfcAdapter.ACTION_TECH_DISCOVERED)) {
            }
        }
        super.onNewIntent(intent);
    }


    /**
     * Lazily creates the queue monitor and queue manager on CommonHelper, each on its own named
     * thread, sharing the lock name "lock". It returns false only if creating or starting one
     * throws. Existing instances are reused, so repeated submissions do not start extra threads.
     */
    private boolean isQueueActive(){

        boolean result = false;

        try{

            if(CommonHelper.queueMonitor == null){
                CommonHelper.queueMonitor = new MyFairQueueMonitor("lock", 5000L);
                Thread thread = new Thread(CommonHelper.queueMonitor);
                thread.setName("QueueMonitor");
                thread.start();
            }

            if(CommonHelper.queueManager == null){
                // The manager is built with the application context, so it does not hold a
                // reference to this activity.
                CommonHelper.queueManager = new MyFairQueueManager(CommonHelper.getDBManager(getApplicationContext()), "lock", getApplicationContext());

                Thread thread = new Thread(CommonHelper.queueManager);
                thread.setName("QueueManager");
                thread.start();
            }

            result = true;

        }

        catch (Exception ex) {
            ex.printStackTrace();
            result = false;
        }

        return result;
    }

    @Override
    protected void onDestroy() {

        // Drops view and data references so they do not outlive the activity; any exception is
        // logged and super.onDestroy still runs.
        try{

            this.txtSubmissionPrompt = null;

            if(this.buttonsLayout != null){

                this.buttonsLayout.removeAllViews();
                this.buttonsLayout = null;
            }
            
            if(btnSubmit.getBackground() != null){
                // Detaching the drawable callback stops the background drawable from keeping a
                // reference to the button and its activity.
                btnSubmit.getBackground().setCallback(null);
                btnSubmit.setBackgroundDrawable(null);
            }

            this.btnSubmit = null;

            this.completedQuestionnaire = null;
            this.skippedQuestions = null;

            this.mAdapter = null;
            this.mPendingIntent = null;

            this.scanID = null;
        }

        catch(Exception ex){
            ex.printStackTrace();
        }
        
        // Only requests a garbage collection; the runtime may ignore it.
        System.gc();
        super.onDestroy();
    }
}
