/*
 * Shows one questionnaire question, builds the input that fits its type (text, number, choice
 * list, single photo, photo gallery, date, yes/no or ranking) from the Question parcelled in the
 * launching intent, and hands the user's answer back through setResult. onCreate reads the
 * question and any earlier answer, picks the visible views and pre-ticks options. Buttons, swipes,
 * the keyboard's Next action and list clicks all lead into saveAnswers, which runs computeAnswers
 * and its per-type helpers before setResultAndFinish copies the launch extras and closes the
 * screen. Photos come back from a camera activity in onActivityResult and are tracked through the
 * intent's "fileName" extra, the gallery adapter and photo rows in the database. Static state in
 * QnAManager decides the summary-edit and branch-edit layouts.
 */
package ralmetix.MyFair.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ralmetix.AndroidHelper.CameraPreview;
import ralmetix.AndroidHelper.DisplayablesHelper;
import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.GlobalVariables;
import ralmetix.MyFair.R;
import ralmetix.MyFair.SimpleGestureDetector;
import ralmetix.MyFair.SimpleSwipeInterface;
import ralmetix.MyFair.model.Answer;
import ralmetix.MyFair.model.OptionalAnswer;
import ralmetix.MyFair.model.PhotoAnswer;
import ralmetix.MyFair.model.Question;
import ralmetix.MyFair.model.RankingOptionalAnswer;
import ralmetix.Questionnaires.QnAManager;
import ralmetix.Questionnaires.adapters.AnswersAdapter;
import ralmetix.Questionnaires.adapters.ImageAdapter;
import ralmetix.Questionnaires.adapters.RankingAnswersAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Displays individual single question to a user and accepts the answer.
 */
public class ScreenQuestion extends Activity implements AdapterView.OnItemClickListener, TextWatcher, TextView.OnEditorActionListener, SimpleSwipeInterface {


    // request code for photo shooting
	public static final int REQUEST_TAKE_PHOTO = 10;
	// request code for questions map
	public static final int REQUEST_SHOW_QUESTIONNAIRE_MAP = 55;
	// id of the exit dialog
	public static final int EXIT_QUESTIONNAIRE_DIALOG_ID = 99;
	// id of the delete photo dialog
	public static final int DELETE_PHOTO_DIALOG_ID = 98;
	// name of the extra passed to the question if it's the last question
	public static final String EXTRA_IS_LAST_QUESTION = "EXTRA_IS_LAST_QUESTION";
	// name of the extra passed to the question if it's summary edit
	public static final String EXTRA_IS_SUMMARY_EDIT = "EXTRA_IS_SUMMARY_EDIT";
	// name of the extra passed to the question that parcels the question
	public static final String EXTRA_QUESTION = "ralmetix.fieldservice.extras.question";
	// name of the extra passed back to the activity that parcels the answer
	public static final String RETURN_EXTRA_ANSWER = "ralmetix.fieldservice.extras.answer";	
	// photo preferred width
	public static final int PHOTO_WIDTH = 640;
	// photo preferred height
	public static final int PHOTO_HEIGHT = 480;
	
	// imgPreview is ImageView, in which user see captured photo.
	private ImageView imgPreview;
    //image button used to take or retake a photo
	private ImageView imgTakePhoto;
	//previous photo file name, kept while editing from the summary
	private String oldPhotoFileName = null;
	//the name of filename of bitmap photo
	private String currentPhotoFileName = null;
	//bitmap of the photo selected in the gallery
	private Bitmap previewImage = null;
	// answers adapter is displayed in the numerous questions types
	AnswersAdapter answerAdapter = null;
	//bitmap for fixing orientarion
	private Bitmap rotatedBMP;
	// input box for free text and numerical answers
    private EditText questionAnswerField;
    //input box for the text of the "other" option
    private EditText questionOtherAnswerField;
    //initial bitmap
    private Bitmap originalBMP;
    //ListView of a question
    private ListView optionsListView;
    //gallery of the photos taken for a photo summary question
    private Gallery gallery;
    //indicates whether question is edited from the summary
    private boolean isSummaryEdit;
    //indicates the place where other question id is located in options array
    private int otherTextIndex = -1;
    //indicates the ID of other text option
    private UUID otherTextID;
    //some layouts
	private LinearLayout editLayout,editButtonRow,buttonRow;
	//close button for photo summary edit
	private Button btnClose;
	//Done button, hidden in summary edit
	private Button btnDone;
	//shown when the question has branch rules
	private TextView branchIndicator;
	//Next textView on bottom of the screen
	private TextView txtNext;
	//top root ViewGroup
	private ViewGroup rootView;
	//detector handles gestures of verticaleswipe
	private SimpleGestureDetector detector;
	
	//handler to the current question
	private Question currentQuestion;
	
	
	/**
	 * Inflates activity menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		// Only builds the menu from R.menu.menu_formquestion; which items are visible is decided
		// each time in onPrepareOptionsMenu.
		MenuInflater inflater = new MenuInflater(getApplicationContext());
		inflater.inflate(R.menu.menu_formquestion, menu);
		return super.onCreateOptionsMenu(menu);
	}

	
	/**
	 * Shows or hides menu items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		try
		{
			// Summary edits hide both the cancel-questionnaire and jump-to-question items. Outside
			// a summary edit only the jump item is hidden, and only when the questionnaire has
			// branching; getHasBranching is checked for null before it is unboxed.
			if (isSummaryEdit) 
			{
				menu.findItem(R.id.mnu_cancelPoll).setVisible(false);
				menu.findItem(R.id.mnu_select_question).setVisible(false);
			}
			else
			{
				if((QnAManager.getCurrentQuestionnaire().getHasBranching() != null) && QnAManager.getCurrentQuestionnaire().getHasBranching())
					menu.findItem(R.id.mnu_select_question).setVisible(false);
			}
			
			// Delete-photo is offered only when a gallery exists, which is only for photo summary
			// questions, and it holds at least one photo; for every other type gallery stays null.
			if (gallery != null && gallery.getAdapter().getCount()>0) 
				menu.findItem(R.id.mnu_delete_photo).setVisible(true);
			else
				menu.findItem(R.id.mnu_delete_photo).setVisible(false);
		}
		catch(Exception ex)
		{
			// A failure here is printed and the menu is still passed on to the superclass.
			ex.printStackTrace();
		}

		return super.onPrepareOptionsMenu(menu);
	}

	
	
	/**
	 * Menu item selection handler.
	 */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// The cancel and map items return true directly; every other item, delete-photo included,
    	// returns whatever the superclass returns.
    	boolean retVal = true;
    	if(item.getItemId()==R.id.mnu_cancelPoll)
    	{
    		showDialog(EXIT_QUESTIONNAIRE_DIALOG_ID);
    	}
    	else
    	if(item.getItemId()==R.id.mnu_select_question)
    	{
    		showQuestionsMap();
    	}
    	else
    	{
    		// The confirmation opens only once a gallery photo has been picked, because the dialog
    		// deletes the file named by currentPhotoFileName.
    		if(item.getItemId()==R.id.mnu_delete_photo && gallery != null && (gallery.getAdapter().getCount()>0)) 
    		{
    			if ((currentPhotoFileName != null) && !currentPhotoFileName.equalsIgnoreCase("")) 
    				showDialog(DELETE_PHOTO_DIALOG_ID);
			}
    		retVal = super.onOptionsItemSelected(item);
    	}
    	
		return retVal; 
    }

    
    /**
	 * Sets up the question view.
     * @param savedInstanceState 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		//  localize application
        String selectedLocale = PreferenceHelper.getPreferenceStringValue(getApplicationContext(), "language");
        // An empty or missing language preference keeps the device locale; otherwise the app
        // resources switch to it before setContentView, so the inflated layout and later getString
        // calls use that language.
        if (selectedLocale != null && !selectedLocale.equalsIgnoreCase("")) 
        {
        	Configuration newCFG = new Configuration();
            newCFG.locale = new Locale(selectedLocale);
            getApplicationContext().getResources().updateConfiguration(newCFG, null);
        }
        
		setContentView(R.layout.questionlistscreen);
		// rootView is kept so onDestroy can detach every child view.
		rootView = (ViewGroup) this
		        .findViewById(android.R.id.content).getRootView();
		
		//  get version information to be displayed in title bar
		PackageInfo pInfo = null;
		// If the package info can't be read, the title is the app name followed by a space and
		// nothing else.
		try 
		{
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}
		String title = getString(R.string.app_name);
		setTitle(new StringBuilder(title).append(" ")
				.append(pInfo != null ? pInfo.versionName : "")
				.toString());
		
        editButtonRow = (LinearLayout) findViewById(R.id.editButtonsRow);
        buttonRow = (LinearLayout) findViewById(R.id.buttonsRow);
        optionsListView = (ListView) findViewById(R.id.optionsListView);
        editLayout = (LinearLayout) findViewById(R.id.editLayout);
        btnClose = (Button) findViewById(R.id.btnClose);
        btnDone =  (Button) findViewById(R.id.btnDone);
        branchIndicator =  (TextView) findViewById(R.id.brachIndicator);
        txtNext =  (TextView) findViewById(R.id.txtNext);
    	optionsListView.setOnItemClickListener(this);
        
        Chronometer chrono = (Chronometer) findViewById(R.id.chronoCurrentQuestion);
	
        // Positions of options to tick once the list has its adapter; each question type fills it
        // below, and it is applied only on a fresh start.
        Vector<Integer> itemsToCheck = new Vector<Integer>();
        
    	currentQuestion = getIntent().getParcelableExtra(EXTRA_QUESTION);
    	
    	// The answer already stored on the question, if any; in a branching summary edit it may be
    	// swapped for the edited answer below.
    	Answer currentAnswer = (Answer) currentQuestion.getAnswerOfQuestion();
    	
    	RankingAnswersAdapter rankAnswerAdapter = null;
    	questionAnswerField = (EditText) findViewById(R.id.questionAnswerValue);
    	questionOtherAnswerField = (EditText) findViewById(R.id.questionOtherAnswerValue);
    	DatePicker questionDatePicker = (DatePicker) findViewById(R.id.questionDateValue);
    	
    	// Choice mode starts at none and is raised only by the types that show a selectable list.
    	optionsListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    	
    	// Any summary-edit launch hides the Done button, whatever the boolean value; which rows
    	// show then depends on branching and on QnAManager's static edit state.
    	if(getIntent().hasExtra(EXTRA_IS_SUMMARY_EDIT))
        {
        	isSummaryEdit = getIntent().getExtras().getBoolean(EXTRA_IS_SUMMARY_EDIT);
        	btnDone.setVisibility(View.GONE);
        	
        	if(isSummaryEdit)
        	{
        		if((QnAManager.getCurrentQuestionnaire().getHasBranching() != null) && QnAManager.getCurrentQuestionnaire().getHasBranching())
        		{
        			if(currentQuestion.getEditedAnswer()!=null)
        				currentAnswer = (Answer) currentQuestion.getEditedAnswer();
        				
        			// The question the edit started from, matched by case-insensitive ID string,
        			// gets the edit rows. If it has branch rules, branch-edit mode starts and a
        			// copy of the current breadcrumb map is stored as the edited list.
        			if(QnAManager.getQuestionnaireEditRootID()!=null && currentQuestion.getID().toString().equalsIgnoreCase(QnAManager.getQuestionnaireEditRootID().toString()))
        			{
        				editButtonRow.setVisibility(View.VISIBLE);
                    	editLayout.setVisibility(View.VISIBLE);
                    	buttonRow.setVisibility(View.GONE);
                    	if((currentQuestion.getBranchRules() != null) && (currentQuestion.getBranchRules().length>0))
                    	{
                    		QnAManager.inEditBranchMode = true;
                    		QnAManager.setEditedBreadcrumbList(new HashMap<>(QnAManager.getBreadcrumbList()));
                    	}
        			}
        			else
        				if(QnAManager.inEditBranchMode)
        				{
        					editButtonRow.setVisibility(View.GONE);
        	            	editLayout.setVisibility(View.GONE);
        	            	buttonRow.setVisibility(View.VISIBLE);
        				}
        		}
        		else
        		{
        			// Without branching, every summary edit gets the edit row and hides
        			// navigation.
        			editButtonRow.setVisibility(View.VISIBLE);
                	editLayout.setVisibility(View.VISIBLE);
                	buttonRow.setVisibility(View.GONE);
        		}
        		
        		// photo summary question
        		if(currentQuestion.getQuestionTypeID() == 110)
        		{
        			if(QnAManager.inEditBranchMode)
        			{
        				editButtonRow.setVisibility(View.VISIBLE);
                    	editLayout.setVisibility(View.VISIBLE);
                    	buttonRow.setVisibility(View.GONE);
        			}
        			else
        			{
        				editButtonRow.setVisibility(View.VISIBLE);
                    	editLayout.setVisibility(View.VISIBLE);
                    	buttonRow.setVisibility(View.GONE);
                    	btnClose.setVisibility(View.VISIBLE);
        			}
        		}
        	}
        	
        		
        }
        else
        {
        	// Normal flow shows the navigation row and Done button; on the last question the next
        	// caption is relabelled with the finish text.
        	editButtonRow.setVisibility(View.GONE);
        	editLayout.setVisibility(View.GONE);
        	buttonRow.setVisibility(View.VISIBLE);
        	btnDone.setVisibility(View.VISIBLE);
        	if(getIntent().getBooleanExtra(EXTRA_IS_LAST_QUESTION, false))
        	{
        		txtNext.setText(getString(R.string.FINISH_LABEL));
        	}
        		
        }
        
    	// The branch indicator depends only on whether the question carries branch rules.
    	if((currentQuestion.getBranchRules() != null) && (currentQuestion.getBranchRules().length>0))
    		branchIndicator.setVisibility(View.VISIBLE);
    	else
    		branchIndicator.setVisibility(View.GONE);
    	
    	switch(currentQuestion.getQuestionTypeID())
    	{
    		case 10: // free text
    			// Free text shows the input field. If the question also offers single-answer
    			// options, the list is shown in single-choice mode and this activity watches the
    			// text, so typing unticks a chosen option (see afterTextChanged).
    			questionAnswerField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    			questionAnswerField.setVisibility(View.VISIBLE);
    			questionAnswerField.clearFocus();
    			questionAnswerField.requestFocus();
    			if(currentQuestion.getOptionalAnswers().length>0 && !currentQuestion.getAcceptsMultipleAnswers())
    			{
    				questionAnswerField.addTextChangedListener(this);
    				
    				OptionalAnswer[] possibleAnswers = currentQuestion.getOptionalAnswers();
	    			if(possibleAnswers!=null)
	    			{
	    				answerAdapter = new AnswersAdapter(this, possibleAnswers, R.layout.answerview_choice_single);
	    				// Each saved option ID is matched against every offered option by
	    				// case-insensitive string compare; e.g. a saved answer holding the ID of
	    				// the option at position 2 adds 2 to itemsToCheck.
	    				if(currentAnswer!=null && currentAnswer.getOptionalAnswersIDs()!=null && currentAnswer.getOptionalAnswersIDs().length>0)
	    				{
	    					for(int i = 0; i< possibleAnswers.length; i++)
	    					{
			    				for (int answerIndex = 0;answerIndex < currentAnswer.getOptionalAnswersIDs().length;answerIndex++) {
									if(currentAnswer.getOptionalAnswersIDs()[answerIndex].toString().equalsIgnoreCase(possibleAnswers[i].getID().toString()))
			    					{
			    						itemsToCheck.add(i);
			    					}
								}
	    					}
	    				}	
	    			}
	    			optionsListView.setVisibility(View.VISIBLE);
	    			optionsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    			}
    			break;
    				
    		case 20: // numerical
    			//set numeric keyboarrd
    			try 
    			{
    				// Devices whose manufacturer string contains "sony" get the phone keypad input
    				// type; all others, and any failure, get a DigitsKeyListener that accepts a
    				// sign and a decimal point.
    				if(android.os.Build.MANUFACTURER != null && android.os.Build.MANUFACTURER.toLowerCase().contains("sony"))
    					questionAnswerField.setInputType(InputType.TYPE_CLASS_PHONE);
    				else
    					questionAnswerField.setKeyListener(new DigitsKeyListener(true, true));
				} 
    			catch (Exception e) 
    			{
    				questionAnswerField.setKeyListener(new DigitsKeyListener(true, true));
    				e.printStackTrace();
				}
    			questionAnswerField.setVisibility(View.VISIBLE);
    			questionAnswerField.clearFocus();
    			questionAnswerField.requestFocus();
    			// The numerical type reuses the same optional single-choice list and text watcher
    			// as free text.
    			if(currentQuestion.getOptionalAnswers().length>0 && !currentQuestion.getAcceptsMultipleAnswers())
    			{
    				questionAnswerField.addTextChangedListener(this);
    				
    				OptionalAnswer[] possibleAnswers = currentQuestion.getOptionalAnswers();
	    			if(possibleAnswers!=null)
	    			{
	    				answerAdapter = new AnswersAdapter(this, possibleAnswers, R.layout.answerview_choice_single);
	    				if(currentAnswer!=null && currentAnswer.getOptionalAnswersIDs()!=null && currentAnswer.getOptionalAnswersIDs().length>0)
	    				{
	    					for(int i = 0; i< possibleAnswers.length; i++)
	    					{
			    				for (int answerIndex = 0;answerIndex < currentAnswer.getOptionalAnswersIDs().length;answerIndex++) {
									if(currentAnswer.getOptionalAnswersIDs()[answerIndex].toString().equalsIgnoreCase(possibleAnswers[i].getID().toString()))
			    					{
			    						itemsToCheck.add(i);
			    					}
								}
	    					}
	    				}	
	    			}
	    			optionsListView.setVisibility(View.VISIBLE);
	    			optionsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    			}
    			
    			break;
    			
    		case 30:  // choice
    		case 120: // category choice
    		{
    			// Defaults fit a multi-answer choice; a single-answer choice switches to single
    			// selection, and a category choice always uses single selection with its own row
    			// layout.
    			int layoutID = R.layout.answerview_choice_multi;
    			int listChoiceMode = ListView.CHOICE_MODE_MULTIPLE;
    			if(currentQuestion.getQuestionTypeID() != 120)
    			{
    				if(!currentQuestion.getAcceptsMultipleAnswers())
	    			{
	    				layoutID = R.layout.answerview_choice_single;
	    				listChoiceMode = ListView.CHOICE_MODE_SINGLE;
	    			}
    			}
    			else
    			{
    				layoutID = R.layout.answerview_choice_category;
    				listChoiceMode = ListView.CHOICE_MODE_SINGLE;
    			}
    			
    			OptionalAnswer[] possibleAnswers = currentQuestion.getOptionalAnswers();
    			if(possibleAnswers!=null)
    			{
    				answerAdapter = new AnswersAdapter(this, possibleAnswers, layoutID);
    				if(currentAnswer!=null && currentAnswer.getOptionalAnswersIDs()!=null && currentAnswer.getOptionalAnswersIDs().length>0)
    				{
    					for(int i = 0; i< possibleAnswers.length; i++)
    					{
    						// An option whose title ends in "**" is the 'other' option; its
    						// position and ID are kept so its text box can be shown and its text
    						// saved. If several titles end that way, the last one wins.
    						if(possibleAnswers[i].getTitle().endsWith("**"))
    						{
    							otherTextIndex = i;
    							otherTextID = possibleAnswers[i].getID();
    						}
    						
    						for (int answerIndex = 0;answerIndex < currentAnswer.getOptionalAnswersIDs().length;answerIndex++) 
    						{
		    					if(currentAnswer.getOptionalAnswersIDs()[answerIndex].toString().equalsIgnoreCase(possibleAnswers[i].getID().toString()))
		    					{
		    						itemsToCheck.add(i);
		    						// When the saved answer ticked the 'other' option, its text
		    						// box opens, takes focus and is filled with the saved text
		    						// value.
		    						if(otherTextIndex == i && questionOtherAnswerField != null)
		    						{
		    							String previousOtherText = currentAnswer.getTextValue();
		    							questionOtherAnswerField.setVisibility(View.VISIBLE);
		    							questionOtherAnswerField.clearFocus();
		    							questionOtherAnswerField.requestFocus();
		    							questionOtherAnswerField.setText(previousOtherText);
		    						}
		    					}
							}
    					}
    				}
    				else if ((currentQuestion.getOptionalAnswers()!=null) && currentQuestion.getQuestionTypeID() != 120)
					{
						OptionalAnswer[] optionalAnswers = currentQuestion.getOptionalAnswers();
						for(int i=0; i<optionalAnswers.length; i++)
						{
							if(optionalAnswers[i].getTitle().endsWith("**"))
    						{
    							otherTextIndex = i;
    							otherTextID = optionalAnswers[i].getID();
    						}
							if(optionalAnswers[i].getIsDefault())
							{
		    					itemsToCheck.add(i);
		    					if(otherTextIndex == i && questionOtherAnswerField != null)
	    						{
	    							try 
	    							{
	    								questionOtherAnswerField.setVisibility(View.VISIBLE);
			    						questionOtherAnswerField.clearFocus();
			    						questionOtherAnswerField.requestFocus();
			    						
			    						InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
								        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 
								        InputMethodManager.HIDE_IMPLICIT_ONLY);
    								} 
	    							catch (Exception e) 
	    							{
										e.printStackTrace();
									}
	    							
	    						}
							}
						}
					}
    			}
    			
    			optionsListView.setVisibility(View.VISIBLE);
    			optionsListView.setChoiceMode(listChoiceMode);
    			
    			// Once the 'other' option has been found, its title loses the "**" marker;
    			// otherTextIndex stays -1 when none was found, and then nothing here runs.
    			if(otherTextIndex>=0 && questionOtherAnswerField != null)
    			{
    				questionOtherAnswerField.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
    				String otherTitle = possibleAnswers[otherTextIndex].getTitle().replace("**", "");
	    			possibleAnswers[otherTextIndex].setTitle(otherTitle);
    			}
    			break;
    		}
    		case 40: // photo
    			// Single photo: the file name comes first from the intent's "fileName" extra,
    			// which onActivityResult rewrites after each shot, else from the saved answer. In
    			// the second case it is written into the intent so computePhotoAnswer and retakes
    			// find it there.
    			findViewById(R.id.pictureView).setVisibility(View.VISIBLE);
    			// get a reference to the preview surface
    			imgPreview = (ImageView) findViewById(R.id.imgPreview);
    			imgTakePhoto = (ImageView) findViewById(R.id.imgTakePhoto);			
    			
    			String photoFileName = "";
    			
    			if(getIntent().hasExtra("fileName"))
    			{
    				photoFileName = getIntent().getStringExtra("fileName");
    			}
    			else if(currentAnswer!=null)
    			{				
    				photoFileName = currentAnswer.getPhotoFileName();
    				getIntent().putExtra("fileName", photoFileName);
    			}
    			
    			// Only a non-empty name is decoded; when a bitmap results, the preview shows it
    			// and the camera button switches to its retake image at 100 by 100.
    			if(!photoFileName.equalsIgnoreCase(""))
    			{
					final Bitmap bmp = getBitmapFromFile(photoFileName);
    		    	if(bmp!=null)
    		    	{
    		    		runOnUiThread(new Runnable() {

							public void run() 
							{
								imgPreview.setImageBitmap(bmp);	
			    				imgTakePhoto.setImageResource(R.drawable.camera_retake);
			    				imgTakePhoto.getLayoutParams().width=100;
			    				imgTakePhoto.getLayoutParams().height=100;
							}
						});    		    		
    		    	}
    			}
    			
    			optionsListView.setVisibility(View.GONE);
    			
    			break;
    		case 50: // date
    			questionDatePicker.setVisibility(View.VISIBLE);
    			// The picker opens on today; Date.getYear counts years from 1900, hence the added
    			// 1900, while getMonth is already zero-based as DatePicker expects.
    			Date now = new Date();
    			questionDatePicker.init(now.getYear()+1900, now.getMonth(), now.getDate(), null);
    			questionDatePicker.clearFocus();
    			break;
    		case 60: // yes / no
    		{
    			// Yes/no builds its own two options, yes at position 0 and no at 1. A saved
    			// boolean ticks the option with the matching bit value; otherwise the default
    			// flags of the question's own options pick positions by their index.
    			OptionalAnswer trueOption = new OptionalAnswer(true, getString(R.string.YES));
    			OptionalAnswer falseOption = new OptionalAnswer(false, getString(R.string.NO));
    			
    			OptionalAnswer[] possibleAnswers = new OptionalAnswer[] {trueOption,falseOption};
    			answerAdapter = new AnswersAdapter(this, possibleAnswers, R.layout.answerview_choice_single);
    			if(currentAnswer!=null && currentAnswer.getBooleanValue()!=null)
    			{
    				for(int i = 0; i< possibleAnswers.length; i++)
    				{
    					if(possibleAnswers[i].getBitValue() == currentAnswer.getBooleanValue())
    					{
    						itemsToCheck.add(i);
    					}
    				}
    			}
    			else if (currentQuestion.getOptionalAnswers()!=null)
				{
					OptionalAnswer[] optionalAnswers = currentQuestion.getOptionalAnswers();
					for(int i=0; i<optionalAnswers.length; i++)
					{
						if(optionalAnswers[i].getIsDefault())
	    					itemsToCheck.add(i);
					}
				}
    			
    			optionsListView.setVisibility(View.VISIBLE);
    			optionsListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    			break;
    		}
    			
    		case 80:  // top 3
    		case 90:  // top 5
    		case 100: // top N
    			// Each option is wrapped in a RankingOptionalAnswer; the adapter's limit is 3 for
    			// top 3, 5 for top 5 and the question's topN for top N.
    			OptionalAnswer[] rAnswers = currentQuestion.getOptionalAnswers();
    			if(rAnswers!=null)
    			{
    				Vector<RankingOptionalAnswer> answers = new Vector<RankingOptionalAnswer>();
    				for (OptionalAnswer oa : rAnswers) {
    					RankingOptionalAnswer rAnswer = new RankingOptionalAnswer();
    					rAnswer.setOptionalAnswer(oa);
    					answers.add(rAnswer);
					}
    				if(currentQuestion.getQuestionTypeID()==80)
    					rankAnswerAdapter = new RankingAnswersAdapter(this, answers, 3);
    				else if(currentQuestion.getQuestionTypeID()==90)
    					rankAnswerAdapter = new RankingAnswersAdapter(this, answers, 5);
    				else
    					rankAnswerAdapter = new RankingAnswersAdapter(this, answers, currentQuestion.getTopN());
    				
    				// Saved rankings run parallel to the saved option IDs, so ranking k belongs to
    				// ID k; e.g. IDs [B, A] with rankings [1.0, 2.0] give B's row rank 1 and A's
    				// row rank 2, each cast to int.
    				if(currentAnswer!=null && currentAnswer.getRankings()!=null && currentAnswer.getRankings().length>0)
    				{
    					for(int i = 0; i< rAnswers.length; i++)
    					{
    						for (int answerIndex = 0;answerIndex < currentAnswer.getOptionalAnswersIDs().length;answerIndex++) {
								if(currentAnswer.getOptionalAnswersIDs()[answerIndex].toString().equalsIgnoreCase(rAnswers[i].getID().toString()))
		    					{
	    							rankAnswerAdapter.getItem(i).setRankValue((int)currentAnswer.getRankings()[answerIndex]);
		    					}
							}
    					}
    				}
    			}
    			
    			optionsListView.setVisibility(View.VISIBLE);
    			break;
    			
    		case 110: // photo summary
    			findViewById(R.id.pictureView).setVisibility(View.VISIBLE);
    			// get a reference to the preview surface
    			imgPreview = (ImageView) findViewById(R.id.imgPreview);
    			imgTakePhoto = (ImageView) findViewById(R.id.imgTakePhoto);
    			gallery = (Gallery) findViewById(R.id.gallery);
    			
    			// Saved file names fill the gallery. A click on a gallery item recycles the bitmap
    			// shown before, decodes the chosen file and records it as currentPhotoFileName,
    			// which the delete dialog uses.
    			Vector<String> filenames = null;
    			if(currentAnswer != null) 
    			{
    				//import photos from answer
    				filenames = currentAnswer.getPhotoFileNames();
    			
    			}   			
    			
    			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    			{

					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) 
					{
						if(previewImage!=null)
						{
							previewImage.recycle();
							previewImage = null;
						}
						currentPhotoFileName = (String)parent.getItemAtPosition(position);
						previewImage = getBitmapFromFile(currentPhotoFileName);
						imgPreview.setImageBitmap(previewImage);
						// A garbage-collection request follows each preview swap, after the
						// previous bitmap has been recycled.
						System.gc();
					}
				});
    			
    			// With saved photos, the gallery is shown and item 0 is clicked programmatically
    			// so the preview opens on the first photo. Otherwise an empty adapter is set, so
    			// later shots, counts and the menu check have an adapter to use.
    			if(filenames!=null && filenames.size()>0) 
    			{
    				gallery.setAdapter(new ImageAdapter(getApplicationContext(), filenames));
    				runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							gallery.setVisibility(View.VISIBLE);
	    					gallery.performItemClick(null, 0, 0);
						}
					});
    			}
    			else
    			{
    				gallery.setAdapter(new ImageAdapter(getApplicationContext(), new Vector<String>()));
    			}
				
    			optionsListView.setVisibility(View.GONE);
    			
    			break;
    			
    		default:
    			optionsListView.setVisibility(View.GONE);
    			break;
    	
    	}
    	
    	// At most one adapter is set: the plain answers adapter is preferred over the ranking one,
    	// and types with neither leave the list without an adapter.
    	if(answerAdapter!=null)
    		optionsListView.setAdapter(answerAdapter);
    	else if(rankAnswerAdapter!=null)
    		optionsListView.setAdapter(rankAnswerAdapter);
    	
    	// Numbering is skipped for category leaves and for category questions that are not the
    	// root. The shown number is previousQuestionIndex + 2 when that index is set, else the
    	// position; e.g. an index of 4 gives "6. Title" when showQuestionNumber is on.
    	if(!currentQuestion.getIsCategoryLeaf() && (!(currentQuestion.getQuestionTypeID() == 120) || currentQuestion.isCategoryRoot()))
    	{
    		
    		int pos = 0;
    		if(currentQuestion.getPreviousQuestionIndex() != null)
    			pos = currentQuestion.getPreviousQuestionIndex()+2;
    		else
    			pos = currentQuestion.getPosition();
    		
    		if(PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "showQuestionNumber"))
    			((TextView) findViewById(R.id.questionTitle)).setText(new StringBuilder(String.valueOf(pos)).append(". ").append(currentQuestion.getTitle()).toString());
    		else
    			((TextView) findViewById(R.id.questionTitle)).setText(currentQuestion.getTitle());
    			
    	}
    	else
    		((TextView) findViewById(R.id.questionTitle)).setText(currentQuestion.getTitle());   
    	
    	//if no other configuration take place then restore default view elements
        if (getLastNonConfigurationInstance() == null) 
        {
        	// getLastNonConfigurationInstance is non-null only after a configuration change,
        	// because onRetainNonConfigurationInstance returns the question, so saved values and
        	// ticks are applied only on a fresh start. The chronometer base is moved back by
        	// QnAManager.questionnaireDuration milliseconds, so its display continues from that
        	// duration.
        	chrono.setBase(SystemClock.elapsedRealtime() - QnAManager.questionnaireDuration);
        	if(currentAnswer!=null)
        	{
        		// Text takes precedence over a number and a number over a date. A number is shown
        		// through BigDecimal with trailing zeros stripped and no exponent, so 12.0 shows
        		// as 12 and 1.5E7 as 15000000.
        		if(currentAnswer.getTextValue()!=null && !currentAnswer.getTextValue().equalsIgnoreCase(""))
        		{
        			questionAnswerField.setText(currentAnswer.getTextValue());
        		}
        		else if(currentAnswer.getNumericValue()!=null)
        		{
        			questionAnswerField.setText(BigDecimal.valueOf(currentAnswer.getNumericValue()).stripTrailingZeros().toPlainString());
        		}
        		else if(currentAnswer.getDateValue()!=null)
        		{
        			Date selectedDate = currentAnswer.getDateValue();
        			questionDatePicker.init(selectedDate.getYear()+1900, selectedDate.getMonth(), selectedDate.getDate(), null);
        		}
        	}
        	// Ticks are applied after the adapter is set, since setItemChecked works on list
        	// positions.
        	for (Integer position : itemsToCheck) 
        	{
        		optionsListView.setItemChecked(position, true);
			}
        }

        // When the text field is in use, the keyboard's Next action submits through
        // onEditorAction, and the window asks for the soft keyboard on entry, panning rather than
        // resizing.
        if(questionAnswerField.getVisibility() == View.VISIBLE)
        {
        	questionAnswerField.setOnEditorActionListener(this);
        	questionAnswerField.clearFocus();
        	questionAnswerField.requestFocus();
        	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);	
        }
    	
        chrono.start();
        
        //gestures detection
        try 
        {
        	// The detector reports swipes back through onSwipe; a construction failure is only
        	// printed.
        	detector = new SimpleGestureDetector(ScreenQuestion.this, this);
		} 
        catch (Exception e) 
        {
			e.printStackTrace();
		}
        
        super.onCreate(savedInstanceState);
	}
	
	 @Override
	 public boolean dispatchTouchEvent(MotionEvent event) 
     {
	 	// Every touch goes to the gesture detector first and then through normal dispatch, so
	 	// swipes are seen even over child views that consume the touch.
	 	detector.onTouchEvent(event);
	 	
     	return super.dispatchTouchEvent(event);
     }
	
	/**
	 * Exit Questionnaire dialog initialization.
	 */
	DialogInterface.OnClickListener exitDialogClickListener =
	    new DialogInterface.OnClickListener() {
	        // Confirming the exit finishes with RESULT_FIRST_USER and an empty intent, which
	        // setResultAndFinish fills with the launch extras; cancel only drops the dialog.
	        // removeDialog makes showDialog rebuild it next time instead of reusing it.
	        public void onClick(DialogInterface dialog, int which) 
	        {
	           switch (which)
	           {
	               case DialogInterface.BUTTON_POSITIVE:

	                   // exit the questionnaire
	            	   Intent data = new Intent();
	          			setResultAndFinish(data, Activity.RESULT_FIRST_USER);
	               
	            	   // and don't forget to remove the dialog
	            	   removeDialog(EXIT_QUESTIONNAIRE_DIALOG_ID);
	            	   	            	   
	                   break;

	               case DialogInterface.BUTTON_NEGATIVE:
	            	   //  cancel pressed - just remove the dialog
	            	   removeDialog(EXIT_QUESTIONNAIRE_DIALOG_ID);
	                   break;
	           }
	       }
	    };
	    
	   
	    
	    /**
    	 * Method to display various dialogs.
    	 */
    	@Override
        protected Dialog onCreateDialog(int id)
    	{
    		// A dialog is built the first time showDialog asks for its ID; both handlers call
    		// removeDialog, so every showing gets a fresh one. Unknown IDs return null.
    		AlertDialog dialog = null;
    		
    		AlertDialog.Builder builder;

    		switch(id)
    		{
    		
    			case DELETE_PHOTO_DIALOG_ID:
    				// Confirming deletes the photo now shown, matched by file name, from the
    				// gallery adapter, from storage and from the photo answer table.
    				dialog = DisplayablesHelper.createConfirmationDialogYesNo(ScreenQuestion.this, getString(R.string.DIALOG_DELETE_PHOTO_TITLE),
    						getString(R.string.DIALOG_DELETE_PHOTO_PROMPT),						
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							//delete current answer file
			    			((ImageAdapter)gallery.getAdapter()).removeImage(currentPhotoFileName);		    			
			    			CommonHelper.deleteFile(currentPhotoFileName);
			    			
			    			try 
			    			{
			    				// A database failure is printed; by then the file and the gallery
			    				// entry are already gone.
			    				List<PhotoAnswer> currentPhoto =  CommonHelper.getDBManager(getApplicationContext()).getPhotoAnswerDao().queryForEq("FileName", currentPhotoFileName);
			    				if(currentPhoto!=null && currentPhoto.size()>0)
			    				{
			    					CommonHelper.getDBManager(getApplicationContext()).getPhotoAnswerDao().delete(currentPhoto);
			    				}
							} 
			    			catch (Exception e) 
							{
								e.printStackTrace();
							}
			    			
			    			((ImageAdapter)gallery.getAdapter()).notifyDataSetChanged();
			    			// Afterwards the last remaining photo is shown by clicking it
			    			// programmatically; with none left, the gallery is hidden and the
			    			// preview cleared.
			    			if(gallery.getAdapter().getCount()>0)
			    				gallery.performItemClick(null, gallery.getCount()-1, 0);
			    			else
			    			{
			    				gallery.setVisibility(View.GONE);
			    				imgPreview.setImageBitmap(null);
			    			}
			    			 
			    			removeDialog(DELETE_PHOTO_DIALOG_ID);
						}
					},		
    				new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) 
    						{
    							removeDialog(DELETE_PHOTO_DIALOG_ID);
    						}
    					});   				
    				break;
    		
    			case EXIT_QUESTIONNAIRE_DIALOG_ID:
    				
    				builder = new AlertDialog.Builder(this);
    			    builder.setIcon(android.R.drawable.ic_dialog_alert)
    			        .setTitle(R.string.DIALOG_EXIT_QUESTIONNAIRE_TITLE)
    			        .setMessage(R.string.DIALOG_EXIT_QUESTIONNAIRE_PROMPT);
    		
    			    
    			    //	add buttons
    			    builder.setPositiveButton(android.R.string.ok, exitDialogClickListener).setNegativeButton(android.R.string.cancel, exitDialogClickListener);
    				
    				// create the dialog
    				dialog = builder.create();
    				
    				break;
    		}
    
    		return dialog;
    	}
	
	
	/**
	 * Method to get photo from filename.
	 */
	private Bitmap getBitmapFromFile(String fileName)
	{
		// Decodes a photo from the application folder on external storage, the folder name
		// takePhoto also passes to the camera activity, and turns it upright using its EXIF
		// orientation. Both bitmaps are stored in fields, so each call replaces originalBMP and
		// rotatedBMP, and onDestroy recycles only the last pair.
		InputStream is = null;
		
		// RGB_565 uses two bytes per pixel instead of four, halving the memory for the decoded
		// photo.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPurgeable = true;
		opts.inDither=true;
	    opts.inPreferredConfig = Bitmap.Config.RGB_565;
	    
	    File sourceFile = null;
	    
	    if(fileName!=null && !fileName.equalsIgnoreCase(""))
	    {
	    	try 
	    	{
				String root = Environment.getExternalStorageDirectory().getAbsolutePath();			    			
				sourceFile = new File(new StringBuilder(root).append(File.separator).append("BCardReader").append(File.separator).append(fileName).toString());
				
				BitmapFactory.Options chkOpts = new BitmapFactory.Options();
				chkOpts.inJustDecodeBounds = true;
				// A bounds-only pass reads the size without allocating pixels. The photo is halved
				// only when both sides exceed 640x480: 1024x768 decodes at 512x384, while 800x400
				// stays full size because its height is not above 480.
				BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), chkOpts);
				
				if(chkOpts.outWidth>PHOTO_WIDTH && chkOpts.outHeight>PHOTO_HEIGHT)
					opts.inSampleSize = 2;
				else 
					opts.inSampleSize = 1;
				
				is = new FileInputStream(sourceFile);
			} 
	    	catch (FileNotFoundException e) 
	    	{
	    		//keep is null
				e.printStackTrace();
			}
	        	    
	        // If the file couldn't be opened, is is still null when it reaches the decoder.
	        originalBMP = BitmapFactory.decodeStream(is, null, opts);
	    }
	    else
	    {
	    	originalBMP = null;
	    }      
	    rotatedBMP = null;
	    //extra code for rotating camera orientation
	    int exifOrientationFlag = ExifInterface.ORIENTATION_NORMAL;
	    if(sourceFile!=null)
	    {
		    try 
		    {
		    	ExifInterface exif = new ExifInterface(sourceFile.getAbsolutePath());
		    	String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);	
		    	exifOrientationFlag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
		    	System.out.println(exifOrientation);
				
			} 
		    catch (Exception e) 
		    {
				e.printStackTrace();
			}
	    }
	        
	    if (originalBMP != null) 
	    { 
	        int w = originalBMP.getWidth(); 
	        int h = originalBMP.getHeight(); 
	        Matrix mtx = new Matrix(); 
	        // Only the four plain rotations are handled; flipped or transposed values leave the
	        // matrix at identity. E.g. a 512x384 bitmap tagged ROTATE_90 comes out as 384x512.
	        switch(exifOrientationFlag)
	        {
	        	case ExifInterface.ORIENTATION_NORMAL:
	        		mtx.postRotate(0);
	        		break;
	        	
	        	case ExifInterface.ORIENTATION_ROTATE_90:
	        		mtx.postRotate(90);
	        		break;
	        	
	        	case ExifInterface.ORIENTATION_ROTATE_180:
	        		mtx.postRotate(180);
	        		break;
	        		
	        	case ExifInterface.ORIENTATION_ROTATE_270:
	        		mtx.postRotate(270);
	        		break;
	        }
	         rotatedBMP = Bitmap.createBitmap(originalBMP, 0, 0, w, h, mtx, true);
	    } 	    
	    
	    try
		{
			// The stream is closed after decoding; the returned value is the rotated copy, or null
			// when nothing was decoded.
			if(is!=null)
				is.close();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	        
		return rotatedBMP;
	}
	
	/**
	 * Method to retain non configuration instance.
	 */
	@Override
	public Question onRetainNonConfigurationInstance() 
	{
	    // Returning the question makes getLastNonConfigurationInstance non-null after a
	    // configuration change, which onCreate uses to skip restoring saved values.
	    return currentQuestion;
	}
	
	/**
	 * @param v
	 * Method to submit an answer.
	 */
	public void submitAnswers(View v)
	{   
    	// Called with a view from layout clicks and onSwipe, and with null from category list
    	// clicks. For category questions a non-null view means navigation: below the root it acts
    	// as going back, and at the root it clears the choice before saving.
    	try 
    	{
    		//hack for category navigation
    		if(v!= null && (currentQuestion.getQuestionTypeID() == 120))
    		{
    			if(!currentQuestion.isCategoryRoot())
    			{
    				goToPreviousQuestion(null);
    				return;
    			}
    			else
    			{
    				// At the category root, clearing the list choice means computeAnswers sees no
    				// ticked option.
    				optionsListView.clearChoices();
    			}
    		}
    		
    		int resultCode = Activity.RESULT_OK;
    		// Category leaves return RESULT_CANCELED, every other question RESULT_OK.
    		if(currentQuestion.getIsCategoryLeaf())
    			resultCode = Activity.RESULT_CANCELED;
    		
    		
			// saveAnswers may keep the screen open when a compulsory question has no answer;
			// exceptions here are only printed.
			saveAnswers(resultCode);
		} 
    	catch (Exception ex) {
    		ex.printStackTrace();
		}
	}
	
	/**
	 * @param v
	 * Method to go back to previous question.
	 */
	public void goToPreviousQuestion(View v)
	{
		// On the first question, when scanActionMode is 2 and enforceDirectSurveyCompletion is
		// set, the user is told to complete the survey; otherwise the exit dialog opens.
		if(currentQuestion.getPosition() == 1)
		{
			if(PreferenceHelper.getPreferenceIntegerValue(getApplicationContext(), "scanActionMode") == 2 && PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "enforceDirectSurveyCompletion"))
			{
				Toast.makeText(getApplicationContext(), "You must complete this survey", Toast.LENGTH_LONG).show();
			}
			else
			{
				//try to show exit dialog
				showDialog(EXIT_QUESTIONNAIRE_DIALOG_ID);
			}
		}
		else
		{
			// Later questions save with result 0, the value of Activity.RESULT_CANCELED, so the
			// current answer still travels back.
			saveAnswers(0);
		}
	}
	
	/**
	 * @param v
	 * Method to save answer.
	 */
	public void saveEdit(View v)
	{
		try 
		{
			// Keeping the edit deletes the photo replaced during the summary edit from storage,
			// then saves with result 11.
			if(oldPhotoFileName != null && !oldPhotoFileName.equalsIgnoreCase(""))
				CommonHelper.deleteFile(oldPhotoFileName);			
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
		
		saveAnswers(11);
	}
	
	/**
	 * @param v
	 * Method to cancel editng an asnwer.
	 */
	public void cancelEdit(View v)
	{
		// Cancelling puts the original photo name back into the "fileName" extra before saving, so
		// computePhotoAnswer and the returned extras name the old photo; the result is 12.
		if(oldPhotoFileName != null && !oldPhotoFileName.equalsIgnoreCase("") && getIntent().hasExtra("fileName"))
		{
			getIntent().removeExtra("fileName");
			getIntent().putExtra("fileName", oldPhotoFileName);
		}
		
		saveAnswers(12);
	}
	
	/**
	 * @param v
	 * Method to close photo summary.
	 */
	public void closeSummary(View v)
	{		
		// Closing a photo summary saves the same way as keeping an edit, with result 11.
		saveAnswers(11);
	}

	
	/**
	 * Method to show questionnaire questions.
	 */
	private void showQuestionsMap()
	{
		try 
		{
			// The map is started for a result, which onActivityResult handles under
			// REQUEST_SHOW_QUESTIONNAIRE_MAP.
			Intent qMapIntent = new Intent(this, ScreenQuestionnaireMap.class);
			startActivityForResult(qMapIntent, REQUEST_SHOW_QUESTIONNAIRE_MAP);
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	
	/**
	 * Method to compute answer depending on the answer type.
	 */
	private Answer computeAnswers()
	{
		try
		{
	    	 // Reads every input whatever the type, then passes the relevant ones to the helper
	    	 // for the question type; types outside the listed ones, and any exception, give null.
	    	 Answer ans = null;
    		
	    	 EditText answerValueBox = (EditText)findViewById(R.id.questionAnswerValue);
		     DatePicker answerDatePicker = (DatePicker)findViewById(R.id.questionDateValue);
			 String answerValue = answerValueBox.getText().toString();
			 
			 EditText answerOtherTextValueBox = (EditText)findViewById(R.id.questionOtherAnswerValue);
			 // For choice questions, non-empty 'other' text replaces the main field's value;
			 // computeBasicQuestionsAnswer treats answerValue as the 'other' text for this type.
			 if((currentQuestion.getQuestionTypeID() == 30) && (answerOtherTextValueBox != null))
			 {
				String otherTextAnswer = answerOtherTextValueBox.getText().toString();
				if(!StringUtils.isEmpty(otherTextAnswer))
					answerValue = otherTextAnswer;
			 }
			 
			 Date answerDate = new Date();
			 // The day is set to 1 before month and year change, so the lenient Date can't roll
			 // over: with today on the 31st and February picked, setMonth would otherwise land in
			 // March. The picked day is set last.
			 answerDate.setDate(1);
			 answerDate.setMonth(answerDatePicker.getMonth());
			 answerDate.setYear(answerDatePicker.getYear()-1900);
			 answerDate.setDate(answerDatePicker.getDayOfMonth());
			 
			 
			 // Checked positions are read for every type; the ranking types use the ranking
			 // adapter's own list instead.
			 SparseBooleanArray checkedItems = optionsListView.getCheckedItemPositions();
			 
			 if(currentQuestion.getQuestionTypeID() == 10 || currentQuestion.getQuestionTypeID() == 20 || currentQuestion.getQuestionTypeID() == 30 || currentQuestion.getQuestionTypeID() == 60 || currentQuestion.getQuestionTypeID() == 120)
			 {
				 ans = computeBasicQuestionsAnswer(currentQuestion.getID(), answerValue, checkedItems);
			 }
			 else if(currentQuestion.getQuestionTypeID() == 40 || currentQuestion.getQuestionTypeID() == 110)
			 {
				 ans = computePhotoAnswer(currentQuestion.getID());
			 }
			 else if(currentQuestion.getQuestionTypeID() == 50)
			 {
				 ans = computeDateAnswer(currentQuestion.getID(), answerDate);
			 }
			 else if(currentQuestion.getQuestionTypeID() == 80 || currentQuestion.getQuestionTypeID() == 90 || currentQuestion.getQuestionTypeID() == 100)
			 {
				 ans = computeTopRankAnswer(currentQuestion.getID(), ((RankingAnswersAdapter)optionsListView.getAdapter()).getRankedAnswers());
			 }
			 
			 return ans;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	
	private Answer computeBasicQuestionsAnswer(UUID questionID, String answerValue, SparseBooleanArray checkedItems)
	{
		try
		{
			// For choice questions answerValue carries the 'other' text and is cleared, so only
			// the list decides. For other types non-blank text returns at once, as text for free
			// text or a parsed number for numerical, and ticks are ignored; a number that fails to
			// parse lands in the catch and gives null.
			Answer ans = new Answer();
			ans.setQuestionID(questionID);
			String otherTextAnswer = "";
			
			if(currentQuestion.getQuestionTypeID() == 30)
			{
				otherTextAnswer = answerValue;
				answerValue="";
			}
			
			if(!answerValue.trim().equalsIgnoreCase(""))
			{
				if(currentQuestion.getQuestionTypeID() == 10)
					ans.setTextValue(answerValue);
				else if(currentQuestion.getQuestionTypeID() == 20)
					ans.setNumericValue(Double.parseDouble(answerValue));
				
				return ans;
			}
			else 
			{
				// Otherwise the ticked positions build the answer: yes/no stores the ticked
				// option's bit value, the rest collect option IDs in position order. No tick at
				// all returns null.
				if(checkedItems!=null && checkedItems.size()>0)
				{
					boolean checkedFound = false;					
					Vector<UUID> answerIdsRaw = new Vector<UUID>();
					
					for(int i=0;i<checkedItems.size();i++)
					{
						int position=checkedItems.keyAt(i);
						boolean isChecked=checkedItems.valueAt(i);
						if(isChecked)
						{
							checkedFound = true;
							OptionalAnswer currentItem = (OptionalAnswer) optionsListView.getAdapter().getItem(position);
							if(currentQuestion.getQuestionTypeID() == 60)
								ans.setBooleanValue(currentItem.getBitValue());
							else
								answerIdsRaw.addElement(currentItem.getID());
						}
					}
					
					if(currentQuestion.getQuestionTypeID() != 60)
					{	
						ans.setOptionalAnswersIDs(answerIdsRaw.toArray(new UUID[]{}));
						
						// The 'other' text is kept only when the 'other' option itself is among
						// the ticked IDs; text left in the box after switching to a different
						// option is dropped.
						if((currentQuestion.getQuestionTypeID() == 30) && !otherTextAnswer.trim().equalsIgnoreCase(""))
						{
							if(otherTextID != null && Arrays.asList(ans.getOptionalAnswersIDs()).contains(otherTextID))
							{
								ans.setTextValue(otherTextAnswer);
								
							}
						}
					}
					
					if(checkedFound)
						return ans;
				}
			}
			return null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	private Answer computePhotoAnswer(UUID questionID)
	{
		try
		{
			Answer ans = new Answer();
			ans.setQuestionID(questionID);
			
			// Single photo: the name in the "fileName" extra becomes a one-item list and the
			// single file name, with numeric value 1. Photo summary: every gallery file name in
			// gallery order, with the count as numeric value, e.g. 3 photos give 3.0. No photo
			// gives null.
			switch(currentQuestion.getQuestionTypeID())
			{
				case 40:
					if(getIntent().hasExtra("fileName")) 
					{
						try 
						{				
							String photoFileName = getIntent().getStringExtra("fileName");
							if(photoFileName != null && !photoFileName.equalsIgnoreCase(""))
							{
								ans.setPhotoFileNames(new Vector<String>());
								ans.getPhotoFileNames().add(photoFileName);
								
								ans.setNumericValue((double) 1);
								ans.setPhotoFileName(photoFileName);
								
								return ans;
							}
						} 
						catch (Exception e) 
						{
							e.printStackTrace();
						}
						
	    			}
					
					break;
				case 110:
					if(gallery!=null && gallery.getAdapter().getCount() > 0)
					{
						ans.setPhotoFileNames(new Vector<String>());
						for (int i = 0; i < gallery.getAdapter().getCount(); i++) 
						{
							ans.getPhotoFileNames().add( (String) gallery.getAdapter().getItem(i));
						}
						ans.setNumericValue((double) gallery.getAdapter().getCount());
						
						return ans;
					}
					break;
			}
			
			return null;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	private Answer computeDateAnswer(UUID questionID, Date answerDate)
	{
		try
		{
			// computeAnswers always passes a date, so a date question always produces an answer.
			Answer ans = new Answer();
			ans.setQuestionID(questionID);
			
			ans.setDateValue(answerDate);
			
			return ans;
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	private Answer computeTopRankAnswer(UUID questionID, Vector<RankingOptionalAnswer> rankedAnswers)
	{
		try
		{
			// Only rows ranked above 0 are kept, IDs and ranks in the same order; e.g. ranks A=0,
			// B=2, C=1 give IDs [B, C] and rankings [2.0, 1.0]. With nothing ranked, ans stays
			// null.
			Answer ans = null;
			
			Vector<UUID> answerIDs = new Vector<UUID>();
			Vector<Double> rankings = new Vector<Double>();
			for (RankingOptionalAnswer rAnswer : rankedAnswers) 
			{
				if(rAnswer.getRankValue()>0)
				{
					answerIDs.add(rAnswer.getOptionalAnswer().getID());
					rankings.add((double) rAnswer.getRankValue());
				}
			}
			
			double[] rts = new double[rankings.size()];
			for(int i =0; i<rankings.size();i++)
				rts[i]=rankings.elementAt(i);
			
			if(answerIDs.size()>0 && rankings.size()>0)
			{
				ans = new Answer();
				ans.setQuestionID(questionID);
				ans.setOptionalAnswersIDs(answerIDs.toArray(new UUID[]{}));
				ans.setRankings(rts);
				return ans;
			}
			else
			{
				return ans;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	
	/**
	 * @param result
	 * Method to save answers.
	 */
	private void saveAnswers(int result)
	{
		// All navigation ends here: the answer is computed, attached as RETURN_EXTRA_ANSWER, and
		// the screen finishes with the given result code.
		Intent data = new Intent();
    	
	    	Answer answer = computeAnswers();
	    	
	    	if(answer!=null)
	    	{
	    		//case of edit answer
	    		if((QnAManager.getCurrentQuestionnaire().getHasBranching() != null) && QnAManager.getCurrentQuestionnaire().getHasBranching())
	    		{
	    			// In a branching questionnaire, saving an edit (result 11) of a question with
	    			// branch rules turns the result into -1 when the new answer differs from the
	    			// stored one.
	    			if((currentQuestion.getBranchRules() != null) && (currentQuestion.getBranchRules().length>0) && (result == 11))
	    			{
	    				if (isDifferentAnswer((Answer)currentQuestion.getAnswerOfQuestion(), answer))
	    					result = -1;
	    			}
	    		}
	    		
	    		data.putExtra(RETURN_EXTRA_ANSWER, answer);
	    	}
	    	else
	    	{
	    		if(currentQuestion.getIsCompulsory())
	    		{
	    			// A compulsory question without an answer shows a prompt and keeps the screen
	    			// open; an optional one finishes without the answer extra.
	    			Toast.makeText(getApplicationContext(), getString(R.string.COMPULSORY_QUESTION_PROMPT), Toast.LENGTH_LONG).show();
	    			return;
	    		}
	    	}
	   
    	//finish question screen and return intent containing the answer
    	setResultAndFinish(data, result);
	}
	
	/**
	 * @param previousAnswer
	 * @param newAnswer
	 * @return
	 * Method to confirm weather the submitted answer is different from the previous answer.
	 */
	private boolean isDifferentAnswer(Answer previousAnswer, Answer newAnswer)
	{
		// Exactly one null side counts as different. Otherwise only free text (case-insensitive),
		// numerical, single-answer choice (first ID only), date and yes/no are compared; other
		// types, multi-answer choice and any exception report no difference.
		if((previousAnswer == null && newAnswer != null)  || (previousAnswer != null && newAnswer ==null))
			return true;
		
		try 
		{
			switch(currentQuestion.getQuestionTypeID())
			{
				case 10:
					if(!previousAnswer.getTextValue().equalsIgnoreCase(newAnswer.getTextValue()))
						return true;
					break;
					
				case 20:
					if(previousAnswer.getNumericValue() == null ? newAnswer.getNumericValue() != null
							: !previousAnswer.getNumericValue().equals(newAnswer.getNumericValue()))
						return true;
					break;
					
				case 30:
					if(!currentQuestion.getAcceptsMultipleAnswers())
					{
						if(!previousAnswer.getOptionalAnswersIDs()[0].toString().equalsIgnoreCase(newAnswer.getOptionalAnswersIDs()[0].toString()))
							return true;
					}
					break;
					
				case 50:
					if(previousAnswer.getDateValue().compareTo(newAnswer.getDateValue()) != 0)
						return true;
					break;
					
				case 60:
					if(previousAnswer.getBooleanValue() == null ? newAnswer.getBooleanValue() != null
							: !previousAnswer.getBooleanValue().equals(newAnswer.getBooleanValue()))
						return true;
					break;
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
			
		
		return false;
	}
	
	/**
	 * Method to handle system back key event.
	 */
	@Override
	public void onBackPressed()
	{
		// With the edit row visible, Back acts like cancelEdit, restoring the old photo name and
		// saving with result 12; otherwise it goes to the previous question.
		if(editButtonRow.getVisibility() == View.VISIBLE)
		{
			if(oldPhotoFileName != null && !oldPhotoFileName.equalsIgnoreCase("") && getIntent().hasExtra("fileName"))
			{
				getIntent().removeExtra("fileName");
				getIntent().putExtra("fileName", oldPhotoFileName);
			}
			
			saveAnswers(12);		
		}
		else
			goToPreviousQuestion(null);
	}
	
	/**
	 * Releases views and bitmaps.
	 */
	@Override
	protected void onDestroy()
	{
		// Clears drawable callbacks, which point back at their views, recycles both decoded
		// bitmaps, drops listeners and adapters, and empties the root view before a
		// garbage-collection request.
		try
    	{
			if(imgPreview != null)
			{
				if( imgPreview.getDrawable() != null )
	            {
	                imgPreview.getDrawable().setCallback(null);
	                imgPreview.setImageDrawable(null);
	                imgPreview = null;
	            }
			}
			
			
			if(imgTakePhoto != null)
			{
				if( imgTakePhoto.getDrawable() != null )
	            {
	                imgTakePhoto.getDrawable().setCallback(null);
	                imgTakePhoto.setImageDrawable(null);
	                imgTakePhoto = null;
	            }
			}
			
			
			// Every step sits in one try block, so a failure skips the rest of this group but not
			// the bitmap and field clean-up below.
			if(((RelativeLayout) findViewById(R.id.btnNextQuestion)).getBackground() != null)
            {
				((RelativeLayout) findViewById(R.id.btnNextQuestion)).getBackground().setCallback(null);
                ((RelativeLayout) findViewById(R.id.btnNextQuestion)).setBackgroundDrawable(null);
            }
    				
    		
			if(((RelativeLayout) findViewById(R.id.btnPreviousQuestion)).getBackground() != null)
            {
	            ((RelativeLayout) findViewById(R.id.btnPreviousQuestion)).getBackground().setCallback(null);
	            ((RelativeLayout) findViewById(R.id.btnPreviousQuestion)).setBackgroundDrawable(null);      
            }
    		 
    		
			if(btnClose.getBackground() != null)
			{
				btnClose.getBackground().setCallback(null);
				btnClose.setBackgroundDrawable(null);
				btnClose = null;
			}
			
			
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	
    	try
		{
			if(originalBMP!=null)
			{
				originalBMP.recycle();
				originalBMP = null;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
    	
    	try
		{
			if(rotatedBMP!=null)
			{
				rotatedBMP.recycle();
				rotatedBMP = null;
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
    	
    	try
    	{
    		currentQuestion = null;
    		currentPhotoFileName = null;
    	    exitDialogClickListener = null;
    		editButtonRow = null;
    		buttonRow = null;
    		editLayout = null;
    		if(optionsListView!=null)
    		{
    			optionsListView.setOnItemClickListener(null);
    			optionsListView.setAdapter(null);
    		}
    		
    		if(answerAdapter!=null)
    		{
    			answerAdapter = null;
    		}
    		optionsListView = null;
    		
    		if(gallery!=null)
    		{
    			gallery.setOnItemClickListener(null);
    			gallery.setAdapter(null);
    			gallery = null;
    		}
    		// The text watcher added in onCreate is removed before the field is dropped.
    		questionAnswerField.removeTextChangedListener(this);
    		questionAnswerField = null;
    		detector = null;
    	}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	
    	
    	if(rootView != null)
        {	
            rootView.removeAllViews();
            rootView = null;
        }
    	
    	System.gc();
    	
    	super.onDestroy();
	}

	/**
	 * @param dataReturn
	 * @param result
	 * Method to deal with returning.
	 */
	private void setResultAndFinish(Intent dataReturn, int result){
		try 
		{
			// For a photo summary question, every photo answer row of the current answer set and
			// question is deleted, unless the screen is left through the exit dialog
			// (RESULT_FIRST_USER). Database errors are printed and the screen still closes.
			if((currentQuestion.getQuestionTypeID() == 110) && (result != Activity.RESULT_FIRST_USER)) 
			{
				List<PhotoAnswer> list =  CommonHelper.getDBManager(getApplicationContext()).getPhotoAnswerDao()
						.queryBuilder().where()
			    		.eq("AnswerSetID", CommonHelper.currentAnswerSet.getAnswerSetID()).and().eq("QuestionID",currentQuestion.getID()).query();
		    			
	    		if(list != null && list.size()>0)
	    			CommonHelper.getDBManager(getApplicationContext()).getPhotoAnswerDao().delete(list);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		
		// All launch extras travel back to the caller, including any "fileName" photo name; only
		// the parcelled question is removed, and the closing time from
		// GlobalVariables.GetCurrentDBTime is added in milliseconds.
		dataReturn.putExtras(getIntent());
		dataReturn.removeExtra(EXTRA_QUESTION);
		
		dataReturn.putExtra("closingDate", GlobalVariables.GetCurrentDBTime().getTime());
		
		
		setResult(result,dataReturn);

    	finish();
	}
	
	
	/**
	 * @param view
	 * Method to handle taking photo. 
	 */
	public void takePhoto(View view) 
	{
		// Photo summary questions with a positive topN are capped at topN photos; e.g. with topN 3
		// and three gallery items, a toast states the limit instead of opening the camera.
		// Questions without a cap go straight to the camera.
		if((currentQuestion.getQuestionTypeID() == 110) && (currentQuestion.getTopN() != null) && (currentQuestion.getTopN()>0))
		{
			if(currentQuestion.getQuestionTypeID() == 110)
			{
				if(gallery.getAdapter().getCount() < currentQuestion.getTopN())
				{
					takePhoto();
				}
				else
				{
					Toast.makeText(this, new StringBuilder(getString(R.string.PHOTOS_LIMIT_REACHED_MESSAGE_1)).append(" ").append(String.valueOf(currentQuestion.getTopN())).append(" ").append(getString(R.string.PHOTOS_LIMIT_REACHED_MESSAGE_2)).toString(), Toast.LENGTH_LONG).show();
				}
			}
		}
		else
		{
			takePhoto();
		}
		
		
	}

	private void takePhoto()
	{
		// The camera activity is asked for 1024x768 and for the application folder that
		// getBitmapFromFile reads from; its result returns under REQUEST_TAKE_PHOTO.
		Intent takePhotoIntent = new Intent(getApplicationContext(), CameraPreview.class); 		
		takePhotoIntent.putExtra("gr.ralmetix.extra.CameraPreview.width", 1024);
		takePhotoIntent.putExtra("gr.ralmetix.extra.CameraPreview.height", 768);
		takePhotoIntent.putExtra("gr.ralmetix.extra.Application_Folder", "BCardReader");
		startActivityForResult(takePhotoIntent, REQUEST_TAKE_PHOTO);
	}

	/**
	 * Handles taken photos and the questions map result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Final copies let the worker thread and the UI runnable read the result.
		final int resultCodeFinal = resultCode;
		final int requestCodeFinal = requestCode;
		final Intent dataFinal = data;
		// Photos and the questions map are told apart by request code; results for any other code
		// are ignored.
		if(requestCodeFinal == REQUEST_TAKE_PHOTO)
		{
			if(resultCodeFinal == RESULT_OK)
			{
				// Writing to the database runs on a worker thread. Decoding, the intent extras
				// and the views are handled only inside runOnUiThread.
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() 
					{
						
						// A photo row for the current answer set and question is inserted on the
						// worker thread; a failure is printed and the preview is still updated.
						if(dataFinal.hasExtra("fileName"))
						{
							String photoFileName = dataFinal.getStringExtra("fileName");
							try 
							{
								if((currentQuestion.getQuestionTypeID() == 110) || (currentQuestion.getQuestionTypeID() == 40))
								{
									PhotoAnswer takenPhoto = new PhotoAnswer();
									takenPhoto.setAnswerSetID(CommonHelper.currentAnswerSet.getAnswerSetID());
									takenPhoto.setQuestionID(currentQuestion.getID());
									takenPhoto.setCreateDate(new Date());
									takenPhoto.setFileName(photoFileName);
									
									CommonHelper.getDBManager(getApplicationContext()).getPhotoAnswerDao().create(takenPhoto);
								}
							} 
							catch (Exception ex) 
							{
								ex.printStackTrace();
							}
			    			 
							//get the next photo
							System.gc();
							//set the file to the ImageView which will show it to the user
							runOnUiThread(new Runnable() 
							{ 
								public void run()
								{
									// State changes only when the new photo decodes. On a
									// single-photo retake, the previous file is either kept in
									// oldPhotoFileName during a summary edit (deleted by saveEdit,
									// restored by cancelEdit or Back) or deleted right away along
									// with its database row.
									final Bitmap bmp = getBitmapFromFile(photoFileName);
									if(bmp!=null)
									{
								//if we retake a photo we have to delete the old one
								if((currentQuestion.getQuestionTypeID() == 40) && getIntent().hasExtra("fileName") )
								{
									if(isSummaryEdit)
										oldPhotoFileName = getIntent().getStringExtra("fileName");
									else
									{
										String replacedFileName = getIntent().getStringExtra("fileName");
										CommonHelper.deleteFile(replacedFileName);
										try 
										{
											List<PhotoAnswer> replacedPhoto = CommonHelper.getDBManager(getApplicationContext()).getPhotoAnswerDao().queryForEq("FileName", replacedFileName);
											if(replacedPhoto!=null && replacedPhoto.size()>0)
												CommonHelper.getDBManager(getApplicationContext()).getPhotoAnswerDao().delete(replacedPhoto);
										} 
										catch (Exception e) 
										{
											e.printStackTrace();
										}
									}
								}
								// Copying the camera result's extras overwrites the intent's
								// "fileName" with the new photo, which computePhotoAnswer later
								// reads; the language preference is then reapplied as in onCreate.
								getIntent().putExtras(dataFinal);
										String selectedLocale = PreferenceHelper.getPreferenceStringValue(getApplicationContext(), "language");
								        if (selectedLocale != null && !selectedLocale.equalsIgnoreCase("")) 
								        {
								        	Configuration newCFG = new Configuration();
								            newCFG.locale = new Locale(selectedLocale);
								            getApplicationContext().getResources().updateConfiguration(newCFG, null);
								        }
										
								        // Photo summary: the new file is appended and clicked as
								        // the last item, so it becomes the preview and
								        // currentPhotoFileName. Single photo: the preview shows
								        // the decoded bitmap and the camera button turns into
								        // retake at 120 by 120.
								        if(currentQuestion.getQuestionTypeID() == 110)
								        {
								        	gallery.setVisibility(View.VISIBLE);
											((ImageAdapter) gallery.getAdapter()).addNewImage(photoFileName);
											((ImageAdapter) gallery.getAdapter()).notifyDataSetChanged();
											gallery.setSelection(gallery.getCount()-1);
											gallery.performItemClick(null, gallery.getCount()-1, 0);
								        }
								        else if(currentQuestion.getQuestionTypeID() == 40)
								        {
									        imgPreview.setImageBitmap(bmp);	
									        imgTakePhoto.getLayoutParams().width=120;
											imgTakePhoto.getLayoutParams().height=120;
											imgTakePhoto.setImageResource(R.drawable.camera_retake);
								        }
									}
								}
							} );
						}
					} 
				} );
				t.start();
			}
			else if (resultCode == 13)
			{
				// Result code 13 from the camera activity shows the camera-start message; other
				// results that are not OK are ignored.
				Toast.makeText(this, getString(R.string.UNABLE_TO_START_CAMERA_MESSAGE), Toast.LENGTH_LONG).show();
			}
		}else if(requestCodeFinal==REQUEST_SHOW_QUESTIONNAIRE_MAP){
			if(resultCodeFinal == Activity.RESULT_OK)
			{
				// Picking a question in the map finishes this screen with result 88 and puts the
				// current answer, if any, into the map's own result intent.
				Answer answer = computeAnswers();
		    	
		    	if(answer!=null)
		    	{
		    		data.putExtra(RETURN_EXTRA_ANSWER, answer);		    		
		    	}
				setResult(88,data);
		    	finish();
			}
		}
	}

	/* TextWatcher implementation
	 * 
	 */
	
	@Override
	public void afterTextChanged(Editable text) 
	{
		// Blank text does nothing; this matters because onItemClick clears the field and must not
		// undo the tick it just made. Non-blank text flips every position the list has recorded,
		// so a ticked option becomes unticked: a typed value and a chosen option exclude each
		// other.
		if(!text.toString().trim().equalsIgnoreCase(""))
		{
			SparseBooleanArray checkedItems = optionsListView.getCheckedItemPositions();
			if(checkedItems!=null)
			{
				int checkedItemsCount = checkedItems.size();
				if(checkedItemsCount >0)
				{
					for(int i=0;i<checkedItemsCount;i++)
					{
						int position=checkedItems.keyAt(i);
						boolean isChecked=checkedItems.valueAt(i);
						optionsListView.setItemChecked(position, !isChecked);
					}
				}
			}
		}
	}

	/**
	 * Not needed; only afterTextChanged reacts to edits.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/* EditorActionListener implementation
	 * 
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the Next action submits, with RESULT_OK; other actions return false and get the
		// default handling.
		boolean handled = false;
	    if (actionId == EditorInfo.IME_ACTION_NEXT) 
	    {
	    	saveAnswers(Activity.RESULT_OK);
	        handled = true;
	    }
	    
	    return handled;
	}

	/* OnItemClickListener implementation
	 * 
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) 
	{
		// A category choice is saved the moment an item is clicked, since submitAnswers with null
		// skips its navigation branch. Other list clicks clear the text field and hide the
		// keyboard, then show the 'other' box while that option is ticked and hide it otherwise,
		// focusing it only when it was the clicked item.
		if(currentQuestion.getQuestionTypeID() == 120)
		{
			submitAnswers(null);
		}
		else
		{
			if(questionAnswerField!=null)
			{
				questionAnswerField.setText("");
				
				InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(questionAnswerField.getWindowToken(), 0);
				questionAnswerField.clearFocus();
			}
			
			if(questionOtherAnswerField != null)
			{
				if (otherTextIndex >= 0)
				{
					SparseBooleanArray checkedItems = optionsListView.getCheckedItemPositions();
					Boolean isChecked = checkedItems.get(otherTextIndex);
					if(isChecked)
					{
						questionOtherAnswerField.setVisibility(View.VISIBLE);
						if(otherTextIndex == position) 
						{
							try {
								questionOtherAnswerField.clearFocus();
								questionOtherAnswerField.requestFocus();
								
								InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 
										InputMethodManager.HIDE_IMPLICIT_ONLY);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}

					}
					else
					{
						questionOtherAnswerField.setVisibility(View.GONE);
					}
				}
			}
		}
	}


	@Override
	public void onSwipe(int direction) 
	{
		// Direction 3 submits and passes a fresh View, so category questions take the navigation
		// branch of submitAnswers; direction 4 goes back. Both are ignored during a summary edit.
		switch (direction) 
		{
			case 3:
				if(!isSummaryEdit)
					submitAnswers(new View(this));
				break;
	
			case 4:
				if(!isSummaryEdit)
					goToPreviousQuestion(null);
				break;
		}
	}


	/**
	 * Double taps are ignored.
	 */
	@Override
	public void onDoubleTap() {
		
	}
	
	public void finishQuestionnaire(View v){
		// Under the same enforced-completion preferences as goToPreviousQuestion, the user is told
		// to complete the survey; otherwise the answer is saved with result 34.
		try 
		{
			if(PreferenceHelper.getPreferenceIntegerValue(getApplicationContext(), "scanActionMode") == 2 && PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "enforceDirectSurveyCompletion"))
			{
				Toast.makeText(getApplicationContext(), "You must complete this survey", Toast.LENGTH_LONG).show();
			}
			else
			{
				saveAnswers(34);
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}		
	}
}
