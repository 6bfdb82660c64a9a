/*
 * Shows one section of a questionnaire question as a list of items and returns the user's answers
 * to the screen that started it. Extras from the launching intent and earlier answers are turned
 * into valuedItems, which feed a SectionItemsAdapter; on leaving, computeAnswers reads the items
 * back through the adapter and setResultAndFinish returns them, with a result code that marks the
 * action taken. Buttons, swipes passed through SimpleGestureDetector, menu entries and the back
 * key end in setResultAndFinish, the exit dialog or a toast. Preferences and QnAManager's current
 * questionnaire decide which button row and menu entries appear. NFC foreground dispatch is
 * enabled in onResume and disabled in onPause, and tag intents are received but not acted on.
 */
package ralmetix.MyFair.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.MyFair.GlobalVariables;
import ralmetix.MyFair.R;
import ralmetix.MyFair.SimpleGestureDetector;
import ralmetix.MyFair.SimpleSwipeInterface;
import ralmetix.MyFair.adapters.SectionItemsAdapter;
import ralmetix.MyFair.model.Answer;
import ralmetix.MyFair.model.Item;
import ralmetix.MyFair.model.ItemWithValue;
import ralmetix.MyFair.model.Question;
import ralmetix.MyFair.model.QuestionItemAnswers;
import ralmetix.MyFair.widgets.SectionItemHeaderView;
import ralmetix.Questionnaires.QnAManager;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;

public class ScreenSection extends ListActivity implements SimpleSwipeInterface {
	public static final String EXTRA_QUESTION = "ralmetix.fieldservice.extra.question";
	public static final String EXTRA_QUESTION_ANSWERS = "ralmetix.fieldservice.extra.questionanswers";
	public static final String EXTRA_SECTION_POSITION = "ralmetix.fieldservice.extra.sectionposition";
	public static final String EXTRA_ITEMS = "ralmetix.fieldservice.extra.items";
	public static final String EXTRA_SECTION_NAME = "ralmetix.fieldservice.extra.sectionname";
	public static final String EXTRA_CURRENT_QUESTION_POSITION = "ralmetix.fieldservice.extra.current_question_position";
	public static final String RETURN_EXTRA_ANSWERS = "ralmetix.fieldservice.extra.returnanswers";
	
	public static final int EXIT_QUESTIONNAIRE_DIALOG_ID = 99;
	public static final int REQUEST_SHOW_QUESTIONNAIRE_MAP = 55;
	

	private Question currentQuestion;
	private QuestionItemAnswers questionAnswers;
	private int currentSectionPosition;
	private Item[] items;
	private LinearLayout editButtonRow;
	private LinearLayout buttonRow;
	private Button btnDone;
	private int currentQuestionPosition;
	/**
	 * Set from the "EXTRA_IS_SUMMARY_EDIT" extra; when true, the Done button and the cancel and
	 * map menu entries are hidden and swipes do nothing.
	 */
	private boolean isSummaryEdit = false;
	private NfcAdapter mAdapter; 
    private PendingIntent mPendingIntent; 
    private SimpleGestureDetector detector ;
    
    //If the user needs to exit questionnaire before completion
	DialogInterface.OnClickListener exitDialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {

			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				Intent data = new Intent();
				// Result code 1 carries an empty intent, so the caller gets no answers or original
				// extras on this path.
				setResult(1, data);
				finish();
				removeDialog(EXIT_QUESTIONNAIRE_DIALOG_ID);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				removeDialog(EXIT_QUESTIONNAIRE_DIALOG_ID);
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The saved language is applied to the application resources before the layout is
		// inflated, so its strings load in that locale; a missing or empty preference keeps the
		// device locale.
		String selectedLocale = PreferenceHelper.getPreferenceStringValue(
				this.getApplicationContext(), "language");
		if(selectedLocale != null && !selectedLocale.equalsIgnoreCase("")){
			Configuration newCFG = new Configuration();
			newCFG.locale = new Locale(selectedLocale);
			this.getApplicationContext().getResources().updateConfiguration(newCFG, null);
		}
		
		setContentView(R.layout.section_list_screen);
		super.onCreate(savedInstanceState);
		
		// NFC calls are limited to API level 10 and up; mAdapter can still be null on devices
		// without NFC, which is why onResume and onPause check it. The SINGLE_TOP pending intent
		// sends tags back to this same instance through onNewIntent.
		if (Build.VERSION.SDK_INT >= 10) {
			mAdapter = NfcAdapter.getDefaultAdapter(this);
	        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, 
	                getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		}
        
		// If the package lookup fails, the title is the app name with a trailing space and no
		// version.
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (Exception e) {
			e.printStackTrace();
        }
		String title = getString(R.string.app_name);
        setTitle(title + " " + (pInfo != null? pInfo.versionName: "" ));
		
		this.editButtonRow = (LinearLayout) findViewById(R.id.editButtonsRow);
		this.buttonRow = (LinearLayout) findViewById(R.id.buttonsRow);
		this.btnDone = (Button) findViewById(R.id.btnDone);
		
		Chronometer chrono = (Chronometer)findViewById(R.id.chronoCurrentQuestion);
		// The base is moved back by the questionnaire's elapsed time so the clock shows total
		// time, not time on this screen; for example 90000 ms already spent makes it start at
		// 01:30.
		chrono.setBase(SystemClock.elapsedRealtime() - QnAManager.questionnaireDuration);
		
		currentQuestion = getIntent().getParcelableExtra(EXTRA_QUESTION);
		questionAnswers = getIntent().getParcelableExtra(
				EXTRA_QUESTION_ANSWERS);
		currentSectionPosition = getIntent().getExtras().getInt(
				EXTRA_SECTION_POSITION);
		// getParcelableArrayExtra returns Parcelable[], which cannot be cast to Item[], so the
		// elements are copied into a new Item array.
		Parcelable[] temp = getIntent().getParcelableArrayExtra(EXTRA_ITEMS);
		if(temp != null){
			items = new Item[temp.length];
			System.arraycopy(temp, 0, items, 0, temp.length);
		}
		isSummaryEdit = getIntent().getBooleanExtra("EXTRA_IS_SUMMARY_EDIT", false);
		// -1 when the caller passes no question position, so the first-question check in
		// goToPreviousQuestion then fails.
		this.currentQuestionPosition = getIntent().getIntExtra(EXTRA_CURRENT_QUESTION_POSITION,-1);

		// In summary edit the Save/Cancel row is shown, except in branching edit mode where the
		// normal navigation row is used; onBackPressed picks its action from which row is visible.
		if(isSummaryEdit){
			this.btnDone.setVisibility(View.GONE);
			if(
					QnAManager.getCurrentQuestionnaire().getHasBranching()!=null 
					&& QnAManager.getCurrentQuestionnaire().getHasBranching() 
					&& QnAManager.inEditBranchMode)
			{
				this.editButtonRow.setVisibility(View.GONE);
				this.buttonRow.setVisibility(View.VISIBLE);
			}
			else{
				this.editButtonRow.setVisibility(View.VISIBLE);
				this.buttonRow.setVisibility(View.GONE);
			}
		}
		else{
			this.editButtonRow.setVisibility(View.GONE);
			this.buttonRow.setVisibility(View.VISIBLE);
			this.btnDone.setVisibility(View.VISIBLE);
		}
		
		((TextView) findViewById(R.id.questionTitle)).setText(
				String.valueOf(currentQuestion.getPosition())+") "+currentQuestion.getTitle());
		// With showQuestionNumber on, the section position prefixes the name, for example position
		// 2 and name "Safety" give "2. Safety".
		if(PreferenceHelper.getPreferenceBooleanValue(
				getApplicationContext(), "showQuestionNumber")){
			((TextView) findViewById(R.id.sectionTitle)).setText(
					String.valueOf(currentSectionPosition)
							+ ". "
							+ getIntent().getStringExtra(EXTRA_SECTION_NAME));
		}
		else
			((TextView) findViewById(R.id.sectionTitle)).setText(getIntent().getStringExtra(EXTRA_SECTION_NAME));
		
		// One valued item per item, in the same order; each value comes from the earlier answer
		// with the same item ID, and if several answers match, the last one wins.
		this.valuedItems = new Vector<ItemWithValue<?>>();

		for (Item item : items) {
			ItemWithValue valuedItem = new ItemWithValue(item.getiD(),
					item.getText());
			if (questionAnswers != null) {
				Answer[] answers = questionAnswers.getAnswers();
				for (Answer answer : answers) {
					if (answer.getItemID().equals(item.getiD())) {
						
						// Text type 10 takes the text value, types 20, 80, 90 and 100 take the
						// numeric value truncated to int (3.7 becomes 3), and type 60 takes the
						// boolean; any other type leaves the value unset.
						switch (currentQuestion.getQuestionTypeID()) {
						case 10:
							valuedItem.setValue(answer.getTextValue());
							break;
						case 20:
						case 80:
						case 90:
						case 100:
							Double doub = answer.getNumericValue();
							if (doub != null)
								valuedItem.setValue(doub.intValue());
							break;
						case 60:
							valuedItem.setValue(answer.getBooleanValue());
							break;
						default:
							break;
						}
					}
				}
			}
			valuedItems.add(valuedItem);
		}
		chrono.start();
		LinearLayout layout = (LinearLayout) findViewById(R.id.questionTitlePlaceHolder);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(
				new SectionItemHeaderView(this, currentQuestion.getTitle()),
				layoutParams);

		// The adapter gets the question type and top-N value along with the items; computeAnswers
		// later reads the items back through this adapter.
		setListAdapter(new SectionItemsAdapter(this, valuedItems, currentQuestion.getQuestionTypeID(), currentQuestion.getTopN()));
	    // A failure to build the gesture detector is only logged.
	    try{
	    detector  = new SimpleGestureDetector(this, (SimpleSwipeInterface)ScreenSection.this);
	    }
	    catch(Exception ex){
	    	ex.printStackTrace();
	    }

	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		// Each touch goes to the gesture detector first and is then dispatched normally, so the
		// list still receives it.
		detector.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {

		case EXIT_QUESTIONNAIRE_DIALOG_ID:
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.DIALOG_EXIT_QUESTIONNAIRE_TITLE)
					.setMessage(R.string.DIALOG_EXIT_QUESTIONNAIRE_PROMPT);
			adb.setPositiveButton(android.R.string.ok,
					exitDialogClickListener).setNegativeButton(
					android.R.string.cancel, exitDialogClickListener);
			dialog = adb.create();
			break;

		default:
			break;
		}

		return dialog;
	}


	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = new MenuInflater(getApplicationContext());
		menuInflater.inflate(R.menu.menu_formquestion, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try{
			// Summary edit hides both cancel and question map; branching questionnaires hide only
			// the map, matching showQuestionsMap, which does nothing for them. The delete-photo
			// entry is always hidden, and any exception is logged before the menu is shown.
			if(isSummaryEdit){
				menu.findItem(R.id.mnu_cancelPoll).setVisible(false);
				menu.findItem(R.id.mnu_select_question).setVisible(false);
			}
			else if(QnAManager.getCurrentQuestionnaire().getHasBranching()!=null && QnAManager.getCurrentQuestionnaire().getHasBranching()){
				menu.findItem(R.id.mnu_select_question).setVisible(false);
			}
			menu.findItem(R.id.mnu_delete_photo).setVisible(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = true;
		if (item.getItemId() == R.id.mnu_cancelPoll) {
			showDialog(EXIT_QUESTIONNAIRE_DIALOG_ID);
		} else if (item.getItemId() == R.id.mnu_select_question) {
			showQuestionsMap();
		} else
			retval = super.onOptionsItemSelected(item);
		return retval;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// When the question map returns OK, the answers are packed as in setResultAndFinish but
		// with code 88; any other result leaves this screen open.
		switch(requestCode){
		case ScreenSection.REQUEST_SHOW_QUESTIONNAIRE_MAP:
			switch(resultCode){
			case RESULT_OK:
				data.putExtras(getIntent());
				data.putExtra(RETURN_EXTRA_ANSWERS, computeAnswers());
				data.putExtra("closingDate", GlobalVariables.
						GetCurrentDBTime().getTime());
				setResult(88, data);
				finish();			
				break;
			}
			break;
		}
	}
	
	private void showQuestionsMap(){
		try{
			// Branching questionnaires never open the map.
			if(QnAManager.getCurrentQuestionnaire().getHasBranching()!=null && QnAManager.getCurrentQuestionnaire().getHasBranching()){
				//do nothing
			}
			else{
				Intent qMapIntent = new Intent(this, ScreenQuestionnaireMap.class); 
				startActivityForResult(qMapIntent, REQUEST_SHOW_QUESTIONNAIRE_MAP);
			}
			
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * The original intent's extras are copied into the result so the caller can tell which
	 * question and section it belongs to, then the computed answers (null if computeAnswers
	 * failed) and the current database time in milliseconds as "closingDate" are added. Codes used
	 * are RESULT_CANCELED for previous, RESULT_OK for submit, 11 save edit, 12 cancel edit, 34
	 * finish and 88 map jump.
	 */
	private void setResultAndFinish(int result, Intent dataReturn) {
		dataReturn.putExtras(getIntent());
		dataReturn.putExtra(RETURN_EXTRA_ANSWERS, computeAnswers());
		dataReturn.putExtra("closingDate", GlobalVariables.
				GetCurrentDBTime().getTime());
		setResult(result, dataReturn);
		finish();
	}

	/**
	 * Returns to the caller the partial/current answers to the question
	 * 
	 * @param v
	 */
	public void goToPreviousQuestion(View v) {
		// Only on the first question of section 1 does going back leave the questionnaire: with
		// scanActionMode 2 and enforced completion a toast blocks it, otherwise the exit dialog
		// asks.
		if (this.currentSectionPosition == 1 && this.currentQuestionPosition == 0) {
			if (PreferenceHelper.getPreferenceIntegerValue(
					getApplicationContext(), "scanActionMode") == 2
					&& PreferenceHelper.getPreferenceBooleanValue(
							getApplicationContext(), "enforceDirectSurveyCompletion"))
				Toast.makeText(getApplicationContext(),
						"You must complete this survey", Toast.LENGTH_LONG)
						.show();
			else
				showDialog(EXIT_QUESTIONNAIRE_DIALOG_ID);
		} else {
			Intent intent = new Intent();
			setResultAndFinish(RESULT_CANCELED, intent);
		}
	}

	/**
	 * Calls computeAnswers and sends the result to the Question screen
	 * 
	 * @param v
	 */
	public void submitAnswers(View v) {
		Intent intent = new Intent();
		setResultAndFinish(RESULT_OK, intent);
	}

	
	@Override
	public void onBackPressed() {
		// A visible edit row means summary edit, so back cancels the edit (code 12) instead of
		// going to the previous question.
		if(this.editButtonRow.getVisibility()==View.VISIBLE)
			cancelEdit(null);
		else
			goToPreviousQuestion(null);
	}

	/**
	 * Returns to the caller the partial/current answers to the question
	 * 
	 * @param v
	 */
	public void saveEdit(View v) {
		Intent intent = new Intent();
		setResultAndFinish(11, intent);
	}

	public void cancelEdit(View v) {
		Intent intent = new Intent();
		setResultAndFinish(12, intent);
	}

	/**
	 * Filled in onCreate and handed to the adapter; cleared in onDestroy.
	 */
	Vector<ItemWithValue<?>> valuedItems;

	/**
	 * Collects the user selection/input values (if any)
	 */
	private QuestionItemAnswers computeAnswers() {
		try{
			// Any exception while reading the adapter or building answers is logged and yields
			// null, which is then sent back as the answers extra.
			SectionItemsAdapter adapter = (SectionItemsAdapter) getListAdapter();
			int itemsCount = adapter.getCount();
			
			Vector<ItemWithValue<?>> items = new Vector<ItemWithValue<?>>();
			for (int i = 0; i < itemsCount; ++i) {
				items.add((ItemWithValue) adapter.getItem(i));
			}
	
			
			QuestionItemAnswers answer = new QuestionItemAnswers();
			answer.setQuestionID(currentQuestion.getID());
			answer.setQuestionTitle(currentQuestion.getTitle());
			answer.setAnswers(computeBasicQuestionsAnswer(currentQuestion.getID(),
					currentQuestion.getQuestionTypeID(), items).toArray(new Answer[] {}));
			return answer;
		}
		catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
		
	}
	

	private List<Answer> computeBasicQuestionsAnswer(UUID questionID, int questionType, List<ItemWithValue<?>> items)
		{
		// One Answer per item that holds a value, in adapter order; items with no value are
		// skipped by continue. Question types not listed below still add an Answer carrying only
		// the question and item IDs.
		List<Answer> answers = new Vector<Answer>();
		for (ItemWithValue<?> itemWithValue : items) {
			Answer ans = new Answer();
			ans.setQuestionID(questionID);
			ans.setItemID(itemWithValue.getiD());
			
			switch(questionType)
			{
			case 10:
				String tempTextValue = ((String) itemWithValue.getValue());
				// Null or empty text, compared ignoring case, means no answer for this item.
				if(tempTextValue != null && !tempTextValue.equalsIgnoreCase(""))
					ans.setTextValue(tempTextValue);
				else
					continue;
				break;
			case 20:
			case 80:
			case 90:
			case 100:
				// String.valueOf turns a null value into "null", so that check detects unset
				// items; Integer 5 becomes "5" and then 5.0. Text that does not parse is logged
				// and the Answer is still added without a numeric value.
				String numericValue = String.valueOf(itemWithValue.getValue());
				if(numericValue != null && !numericValue.trim().equalsIgnoreCase("null"))
				{
					try{
						ans.setNumericValue(Double.valueOf(numericValue));
					}
					catch(Exception ex){
						ex.printStackTrace();
					}
				}
				else
					continue;
				break;
			case 60:
				Boolean tempValue = (Boolean) itemWithValue.getValue();
				if(tempValue == null)
					continue;
				else{
					// Only true is stored: an item set to false is still added, but with a null
					// boolean, as a null value would give.
					if(!tempValue)
						ans.setBooleanValue(null);
					else
						ans.setBooleanValue(true);
				}
				break;
			}
			
			answers.add(ans);
		}
		return answers;
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= 10) {
	        if (mAdapter != null)
	        		mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= 10) {
        	if (mAdapter != null)
					mAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (Build.VERSION.SDK_INT >= 10) {
	        // Tag intents pass the check and then reach super like any other intent.
	        if (intent.getAction().equalsIgnoreCase(NfcAdapter.ACTION_TAG_DISCOVERED) ||
	            intent.getAction().equalsIgnoreCase(NfcAdapter.ACTION_NDEF_DISCOVERED) ||
	            intent.getAction().equalsIgnoreCase(NfcAdapter.ACTION_TECH_DISCOVERED)) {
	            
					// NFC tag intents are currently ignored
	
	    	}
        }
        super.onNewIntent(intent);
    }
    
    @Override
    protected void onDestroy() {
    	// References are dropped so the views, items and NFC objects can be garbage collected;
    	// exceptions here are logged and super.onDestroy still runs.
    	try{
	    	if (valuedItems != null)
	    	{
	    		valuedItems.clear();
	    		valuedItems = null;
	    	}
	    	
	    	items = null;
	    	currentQuestion = null;
	    	questionAnswers = null;

	    	questionAnswers = null;
	    	editButtonRow = null;
	    	buttonRow = null;
	    	mAdapter = null;
	    	mPendingIntent = null;
	    	detector = null;
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	
    	System.gc();
    	super.onDestroy();
	}
    
	@Override
	public void onSwipe(int direction) {
		// The two handled swipe directions submit or go back, and neither acts in summary edit.
		switch (direction) {
		case 3: 	//submit answers
			if(!isSummaryEdit)
				submitAnswers(null);
			break;
		case 4: //go to previous question
			if(!isSummaryEdit)
				goToPreviousQuestion(null);
			break;
		}
	}
	@Override
	public void onDoubleTap() {
	}


	public void finishQuestionnaire(View v) {
		try{
			// Same enforced-completion rule as going back from the first question; otherwise the
			// answers so far are returned with code 34. Exceptions are only logged.
			if (PreferenceHelper.getPreferenceIntegerValue(
				getApplicationContext(), "scanActionMode") == 2
				&& PreferenceHelper.getPreferenceBooleanValue(
						getApplicationContext(), "enforceDirectSurveyCompletion"))
				Toast.makeText(getApplicationContext(),
						"You must complete this survey", Toast.LENGTH_LONG)
						.show();
			else
				setResultAndFinish(34, new Intent());
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
