/*
 * Lists, for one scanned contact from the launching intent, the latest sent answer set of each
 * questionnaire, newest first, and lets the user print one or reopen it. onCreate reads the
 * contact into contactInfo and starts QuestionnaireLogFetcher, whose result fills the list and
 * attaches the long-press menu. A tap starts PrintableAnswersFetcher, which loads that set's
 * answers and hands them, with contactInfo, to printContact. Between onResume and onPause, NFC
 * foreground dispatch sends tag intents to this running instance through onNewIntent.
 */
package ralmetix.MyFair.ui;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvavia.bcardreader.PrintRecord;

import ralmetix.AndroidHelper.DisplayablesHelper;
import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.R;
import ralmetix.MyFair.model.AnswerSetInfo;
import ralmetix.MyFair.model.AnswerSetItem;
import ralmetix.MyFair.model.AnsweredQuestionnaire;
import ralmetix.MyFair.model.BCardInfo;
import ralmetix.MyFair.model.Questionnaire;
import ralmetix.MyFair.quickaction.ActionItem;
import ralmetix.MyFair.quickaction.QuickAction;
import ralmetix.Questionnaires.adapters.QuestionnaireLogAdapter;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class ScreenQuestionnaireLog extends ListActivity {
	
	private NfcAdapter mAdapter;
	private PendingIntent mPendingIntent;
	private QuickAction mQuickAction;
	private TextView txtNoRecords;
	/**
	 * Shared by the log query and by printing; it is set in onCreate before the fetch starts. If
	 * the extra is missing, the query throws inside its try block and the screen shows the
	 * no-records text.
	 */
	private BCardInfo contactInfo;
	/**
	 * Must differ from 10, the ID of the log-loading dialog, because onCreateDialog picks the
	 * dialog by this number.
	 */
	public final static int PRINT_PREPARATION_DIALOG_ID = 33;
	public static final String EXTRA_ANSWERSET_ID = "EXTRA_ANSWERSET_ID";
	public static final String EXTRA_BCARD_CONTACT = "EXTRA_BCARD_CONTACT";
	public static final String EXTRA_SURVEY_NAME = "EXTRA_SURVEY_NAME";
	public static final String EXTRA_LOCATION_ID = "EXTRA_LOCATION_ID";
	private static final int OPEN_ACTION_ID = 1;
	private static final int DETAILS_ACTION_ID = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.formquestionnairelog);

		// NfcAdapter.getDefaultAdapter(Context) needs API 10. On older systems mAdapter stays
		// null, and the resume and pause hooks skip NFC.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1){
			mAdapter = NfcAdapter.getDefaultAdapter(this);
			// The intent targets this same class with SINGLE_TOP, so a dispatched tag reaches the
			// running instance through onNewIntent instead of stacking a new one.
			mPendingIntent = PendingIntent.getActivity(this, 0,
					new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		}
		
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception ex) 
		{ex.printStackTrace();}
		
		String title = getString(R.string.app_name);
		// If the package lookup failed, the title is the app name followed by a trailing space.
		setTitle(title+" "+(pInfo != null ? pInfo.versionName:""));
		
		txtNoRecords = (TextView)findViewById(R.id.txtNoRecords);
		
		// Long press on a set: Open hands it back to the contact screen to edit and resubmit,
		// Details shows its answers as the server holds them.
		mQuickAction = new QuickAction(this);
		mQuickAction.addActionItem(new ActionItem(OPEN_ACTION_ID, "Open", null));
		mQuickAction.addActionItem(new ActionItem(DETAILS_ACTION_ID, "Details", null));
		mQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// getArgs returns the Bundle built in the long-press listener, holding the answer
				// set UUID and survey title. Open returns the UUID to the caller and closes this
				// screen. Any other action ID opens the details screen with the same extras and
				// the flag set.
				if (actionId == OPEN_ACTION_ID) {
					setResult(RESULT_OK, new Intent().putExtra(ScreenContactInformation.EXTRA_SELECTED_ANSWERSET_ID, source.getArgs().getSerializable(EXTRA_ANSWERSET_ID)));
					finish();
				} else
					startActivity(new Intent(ScreenQuestionnaireLog.this, ScreenQuestionnaireLogDetails.class).putExtras(source.getArgs())
							.putExtra(ScreenQuestionnaireLogDetails.EXTRA_BY_OLD_QUESTIONNAIRES, true));
			}
		});
		
		contactInfo = getIntent().getParcelableExtra(ScreenQuestionnaireLog.EXTRA_BCARD_CONTACT);
		QuestionnaireLogFetcher questionFetcherTask = new QuestionnaireLogFetcher();
		questionFetcherTask.execute();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		try {
			AnsweredQuestionnaire qInfo = (AnsweredQuestionnaire)getListAdapter().getItem(position);
			// The printer is checked before the task starts, so no answers are read from the
			// database when nothing is connected.
			if(CommonHelper.getConnectedPrinter() != null){
				if (qInfo != null){
					PrintableAnswersFetcher fetcherTask = new PrintableAnswersFetcher(qInfo.getQuestionnaireTitle());
					fetcherTask.execute(qInfo.getAnswerSetID());
				}
			}else Toast.makeText(getApplicationContext(), "Connect to a printer first.", Toast.LENGTH_LONG).show();
		} catch (Exception ex) {ex.printStackTrace();}
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 10:
				dialog = DisplayablesHelper.createProgressDialog(ScreenQuestionnaireLog.this, 
						getString(R.string.PROGRESS_DIALOG_PAST_QUESTIONNAIRE_TITLE), 
						getString(R.string.PROGRESS_DIALOG_PAST_QUESTIONNAIRE_PROMPT), true);
				break;
			case PRINT_PREPARATION_DIALOG_ID:
				dialog = DisplayablesHelper.createProgressDialog(ScreenQuestionnaireLog.this, 
						"Print Setup", "Preparing questionnaire for printing...", true);
				break;
		}
		return dialog;
	}
	
	/**
	 * The survey title is captured in the constructor because execute only carries the answer set
	 * UUID.
	 */
	private class PrintableAnswersFetcher extends AsyncTask<UUID, Void, AnswerSetItem[]>{

		private String surveyTitle;
		public PrintableAnswersFetcher(String surveyTitle){
			this.surveyTitle = surveyTitle;
		}
		@Override
		protected void onPreExecute() {
			showDialog(PRINT_PREPARATION_DIALOG_ID);
			super.onPreExecute();
		}
		@Override
		protected AnswerSetItem[] doInBackground(UUID... params) {
			AnswerSetItem[] result = null;
			try {
				// params[0] is the single UUID passed to execute. A failure leaves result null,
				// which onPostExecute reports with a toast.
				result = CommonHelper.getAnswersFromDB(params[0]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(AnswerSetItem[] result) {
			// The dialog is removed before branching, so it closes on both success and failure. An
			// empty answer array counts as failure.
			removeDialog(PRINT_PREPARATION_DIALOG_ID);
			if(result != null && result.length > 0)
				printContact(surveyTitle, result);
			else Toast.makeText(getApplicationContext(), 
					"Unable to retrieve answers for printing. Try again later.", Toast.LENGTH_LONG).show();
			super.onPostExecute(result);
		}
		
	}
	
	private void printContact(String surveyTitle, AnswerSetItem[] answers){
		try{
			// The preference is stored as a string. A non-numeric value makes parseInt throw,
			// which skips printing and shows the "Unable to print" toast.
			int printStyle = Integer.parseInt(PreferenceHelper.getPreferenceStringValue(getApplicationContext(), "printStyle"));
			boolean showQuestionNumber = false;
			
			try {
				// If this read fails, showQuestionNumber stays false and printing goes ahead.
				showQuestionNumber = PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "showQuestionNumber");
			} catch (Exception ex) {ex.printStackTrace();}
			
			PrintRecord.print(contactInfo, null, answers, surveyTitle, printStyle, CommonHelper.getBluetoothPrinter(), showQuestionNumber);
			Toast.makeText(getApplicationContext(), 
					"Sent for printing...", Toast.LENGTH_LONG).show();
		}catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(getApplicationContext(), 
					"Unable to print. Check the print settings and try again.", Toast.LENGTH_LONG).show();
		}
	}
	
	private class QuestionnaireLogFetcher extends AsyncTask<Void, Void, Vector<AnsweredQuestionnaire>>{
		
		@Override
		protected void onPreExecute() {
			showDialog(10);
			super.onPreExecute();
		}
		
		@Override
		protected Vector<AnsweredQuestionnaire> doInBackground(Void... answer) {
			Vector<AnsweredQuestionnaire> result = null;
			try {
				result = getAnsweredSurveys();
			} catch (Exception ex) {ex.printStackTrace();}
			return result;
		}
		
		@Override
		protected void onPostExecute(Vector<AnsweredQuestionnaire> result) {
			
			// A null result (a query error or no questionnaires) and an empty one both show the
			// no-records text. The long-press menu is attached only when there are rows.
			if(result != null && result.size() > 0){
				txtNoRecords.setVisibility(View.GONE);
				setListAdapter(new QuestionnaireLogAdapter(ScreenQuestionnaireLog.this, result));
				
				
				getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				    @Override
				    public boolean onItemLongClick(AdapterView<?> list, View view, int position, long id) {
				    	AnsweredQuestionnaire qInfo = (AnsweredQuestionnaire)getListAdapter().getItem(position);
						
				    	final Bundle args = new Bundle();
					   	// The UUID and title go into the Bundle that QuickAction passes back
					   	// through getArgs in onItemClick.
					   	args.putSerializable(ScreenQuestionnaireLog.EXTRA_ANSWERSET_ID, (UUID)qInfo.getAnswerSetID());
					   	args.putString(ScreenQuestionnaireLog.EXTRA_SURVEY_NAME, qInfo.getQuestionnaireTitle());
					   	mQuickAction.show(view, args);
					   	return true;
				    }
				});
			}else txtNoRecords.setVisibility(View.VISIBLE);
			// removeDialog discards the dialog, unlike dismiss, so the next showDialog(10) builds
			// a new one.
			removeDialog(10);
		}
	}
	
	@Override
	protected void onResume() {
	   super.onResume();
	   // mAdapter is also null on devices without NFC, so the null check is needed even on newer
	   // systems.
	   if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1 && mAdapter!=null){
		   mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
	   }
	}
	
	@Override
	protected void onPause() {
	   super.onPause();
	   if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1 && mAdapter!=null){
		   mAdapter.disableForegroundDispatch(this);
	   }
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1){
			if (intent.getAction().equalsIgnoreCase(NfcAdapter.ACTION_TAG_DISCOVERED)) {
				
			} else if(intent.getAction().equalsIgnoreCase(NfcAdapter.ACTION_NDEF_DISCOVERED)){
				
			}else if(intent.getAction().equalsIgnoreCase(NfcAdapter.ACTION_TECH_DISCOVERED)){
				
			}
		}
		super.onNewIntent(intent);
	}
	
	/**
	 * For each stored questionnaire, this fetches the contact's most recent answer set that has
	 * been sent and builds one row per match; questionnaires with no such set get no row. It
	 * returns null when no questionnaires are stored or any query throws.
	 */
	private Vector<AnsweredQuestionnaire> getAnsweredSurveys(){
		try {
			
			List<Questionnaire> questionnaires = CommonHelper.getDBManager(getApplicationContext())
					.getQuestionnaireDao().queryForAll();
			
			if (questionnaires != null && questionnaires.size() > 0) {
				 
				Vector<AnsweredQuestionnaire> answeredSurveys = new Vector<AnsweredQuestionnaire>();
				
				for(Questionnaire q:questionnaires){
					//Retrieve latest answerSetID
					AnswerSetInfo lastAnswerSet = (AnswerSetInfo) CommonHelper.getDBManager(getApplicationContext())
							.getAnswerSetDao().queryForFirst(
									CommonHelper.getDBManager(getApplicationContext())
										.getAnswerSetDao()
										.queryBuilder()
										.orderBy("DateCreated", false)
										.where()
										.eq("ScanID", contactInfo.getScanID())
										.and()
										.eq("QuestionnaireID", q.getID())
										.and()
										.eq("HasBeenSent", true)
										.prepare());
					
					if(lastAnswerSet != null){
						
						AnsweredQuestionnaire answered = new AnsweredQuestionnaire();
						answered.setAnswerSetID(lastAnswerSet.getAnswerSetID());
						answered.setBCardChip(contactInfo.getBCardChip());
						// The submit date is shown when present; otherwise the creation date is
						// used.
						answered.setDateAnswered((lastAnswerSet.getDateSubmitted() != null) ? 
								lastAnswerSet.getDateSubmitted():lastAnswerSet.getDateCreated());
						answered.setQuestionnaireTitle(q.getTitle());
						answeredSurveys.add(answered);
					}
				}
				
				// Sorts newest first. With dates on day 1 and day 5, compareTo(day1, day5) is
				// negative, and negating it puts day 5 ahead.
				Collections.sort(answeredSurveys, new Comparator<AnsweredQuestionnaire>() {
					
					@Override
					public int compare(AnsweredQuestionnaire obj1,
							AnsweredQuestionnaire obj2) {
						int result = 0;
						try {
							// A null date makes compareTo throw. The catch then returns 0, so such
							// rows count as equal to whatever they are compared with.
							result = obj1.getDateAnswered().compareTo(obj2.getDateAnswered());
							if(result != 0)
								result = -result; 
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						return result;
					}
				});
				
				return answeredSurveys;
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

}
