/*
 * Shows a single scanned lead (badge or business-card data passed in an intent), stores it locally
 * and queues it for upload, and lets the user add notes, edit, copy, print, run surveys or add the
 * lead to the phone's contacts. onCreate reads the BCardInfo extra and gives it a scan ID. Unless
 * the screen is only viewing an already saved lead, it runs BCardInfoSaveTask, and it then fills
 * the views. While in the foreground the screen takes NFC dispatch, so a new tag goes to
 * onNewIntent, is decoded, checked in handleScannedData and opened in a fresh instance of this
 * same screen for request code 5; this instance forwards that result and finishes. AsyncTasks
 * share contactInfo, newLeadInfo and isEdited with the UI thread, and isQueueActive starts the
 * queue threads in CommonHelper the first time they are needed.
 */
package ralmetix.MyFair.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garvavia.bcardreader.PrintRecord;
import com.garvavia.bcardreader.UtilityCard;

import ralmetix.AndroidHelper.DisplayablesHelper;
import ralmetix.AndroidHelper.FrontCameraPreview;
import ralmetix.AndroidHelper.Person;
import ralmetix.AndroidHelper.nfc.NFCHelper;
import ralmetix.AndroidHelper.nfc.VCardRecord;
import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.AndroidHelper.queue.QueueItem;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.ExceptionHandling;
import ralmetix.MyFair.LeadRequestSubmitter;
import ralmetix.MyFair.R;
import ralmetix.MyFair.db.MyFairQueueManager;
import ralmetix.MyFair.db.MyFairQueueMonitor;
import ralmetix.MyFair.model.Answer;
import ralmetix.MyFair.model.AnswerSetInfo;
import ralmetix.MyFair.model.AnswerSetItem;
import ralmetix.MyFair.model.BCardInfo;
import ralmetix.MyFair.model.DBQuestionnaireAnswer;
import ralmetix.MyFair.model.FiraDetailsInfo;
import ralmetix.MyFair.model.LeadInfo;
import ralmetix.MyFair.model.PhotoAnswer;
import ralmetix.MyFair.model.Question;
import ralmetix.MyFair.model.Questionnaire;
import ralmetix.MyFair.model.QuestionnaireAnswer;
import ralmetix.MyFair.model.QuestionnaireItem;
import ralmetix.MyFair.model.QuestionnaireQuestion;
import ralmetix.MyFair.model.ScanInfo;
import ralmetix.MyFair.model.TagInfo;
import ralmetix.MyFair.webservice.GsonUtils;
import ralmetix.Questionnaires.QnAManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Holds one lead for the life of the activity: contactInfo is replaced when an edit comes back, is
 * updated in place by the comment dialog and ContactUpdater, and is nulled in onDestroy.
 */
public class ScreenContactInformation extends Activity {	
	
	//Scanned Card data
	private BCardInfo contactInfo;
	/**
	 * Row built by BCardInfoSaveTask when it creates a lead, or swapped for the updated row on the
	 * edit path; handed back as EXTRA_NEW_LEAD_INFO by onBackPressed and in the new-scan
	 * broadcast, so it is null if no save has finished yet.
	 */
	private LeadInfo newLeadInfo;
	/**
	 * Tag details from the launching intent; BCardInfoSaveTask attaches them to the queued
	 * ScanInfo, and they may be null when the intent has no EXTRA_SCANNED_TAG_INFO.
	 */
	private TagInfo tagInfo;
	/**
	 * Becomes true once an edit result or a server update changes the lead. onBackPressed then
	 * returns RESULT_OK with the card, and BCardInfoSaveTask updates the existing rows for
	 * contactInfo instead of creating a new one.
	 */
	private boolean isEdited = false;
	/**
	 * True only when scanActionMode 1 opened the editor straight from onCreate; passed to
	 * ScreenEditBCard as EXTRA_DIRECT_EDIT.
	 */
	private boolean isDirectEdit = false;
	
	/**
	 * Decoded photo and its EXIF-rotated copy, written by getBitmapFromFile on every call and
	 * recycled in onDestroy.
	 */
	private Bitmap originalBMP, rotatedBMP;
	
	//TextViews
	private TextView txtContactFullname;
	private TextView txtContactCompany;
	private TextView txtContactDivision;
	private TextView txtContactTitle;
	private TextView txtContactAddress1;
	private TextView txtContactAddress2;
	private TextView txtContactAddress3;
	private TextView txtContactCity;
	private TextView txtContactState;
	private TextView txtContactZip;
	private TextView txtContactCountry;
	private TextView txtContactPhone1;
	private TextView txtContactPhone2;
	private TextView txtContactFax;
	private TextView txtContactEmail;
	private TextView txtContactUrl;
	/**
	 * Shows the lead's notes; setContactInfo fills it from the stored LeadInfo, and the comment
	 * dialog's OK button overwrites it.
	 */
	private TextView txtComments;
	/**
	 * Shown only when the card has a non-blank badge chip value, prefixed with "ID: ".
	 */
	private TextView txtContactBadgeID;
	
	//Buttons
	private Button btnStartQuestionnaire;
	private Button btnAddComment;
	private Button btnContent;
	
	//Image Preview
	private ImageView imgPreview;
	
	//Layouts
	private LinearLayout photoLayout;
	private RelativeLayout actionsLayout;
	private LinearLayout detailsLayout;
	
	//NFC Adapters
	private NfcAdapter mAdapter;
	/**
	 * Relaunches this activity with FLAG_ACTIVITY_SINGLE_TOP, so a tag read while the screen is on
	 * top arrives in onNewIntent on this instance and does not start a new one.
	 */
	private PendingIntent mPendingIntent;
	
	//Dialogs
	public static final int ADD_COMMENT_DIALOG_ID = 1;
	public static final int BCARD_CONTACT_TYPE_ID = 1000;
	/**
	 * Kept so onPause can press its OK button and keep a note that is still being typed; the
	 * comment listener sets it back to null.
	 */
	private AlertDialog commentDialog;
	/**
	 * Progress dialog shown by FiraLeadRetriever while it looks a badge up online.
	 */
	private static final int LEAD_RETRIEVAL_DIALOG_ID = 110;
	
	//View Dimensions
	public static final int PHOTO_WIDTH = 640;
	public static final int PHOTO_HEIGHT = 480;
	
	//Request codes
	public static final int REQUEST_SHOW_EDIT_BCARD = 55;
	public static final int REQUEST_SHOW_ANSWERED_SURVEYS = 56;
	
	/**
	 * Answer set chosen in the survey log; read in onActivityResult as a UUID.
	 */
	public static final String EXTRA_SELECTED_ANSWERSET_ID = "EXTRA_SELECTED_ANSWERSET_ID";
	public static final String EXTRA_SCANNED_BCARD_INFO = "EXTRA_SCANNED_BCARD_INFO";
	public static final String EXTRA_SCANNED_TAG_INFO = "EXTRA_SCANNED_TAG_INFO";
	/**
	 * Read together with EXTRA_VIEW_SCANNED. onCreate treats it as true when it is missing, and
	 * checkModeAndPrint treats it as false.
	 */
	public static final String EXTRA_LEAD_SAVED = "EXTRA_LEAD_SAVED";
	public static final String EXTRA_PHOTO_ONLY = "EXTRA_PHOTO_ONLY";
	/**
	 * Lead type copied onto the created LeadInfo and onto the queued ScanInfo; it is 0 when the
	 * extra is missing.
	 */
	public static final String EXTRA_LEAD_TYPE = "EXTRA_LEAD_TYPE";
	/**
	 * Marks a screen that was opened to view an existing lead rather than a fresh scan; with
	 * EXTRA_LEAD_SAVED it decides whether onCreate saves the lead and whether checkModeAndPrint
	 * prints.
	 */
	public static final String EXTRA_VIEW_SCANNED = "EXTRA_VIEW_SCANNED";
	
	/**
	 * Dialog ids passed to showDialog and removeDialog; onCreateDialog switches on them.
	 */
	public static final int GET_QUESTIONNAIRES_PROGRESS_DIALOG_ID = 70;
	public static final int SELECT_QUESTIONNAIRE_DIALOG_ID = 80;	
	public static final int UPDATE_CONTACT_DIALOG_ID = 90;
	public static final int OPEN_ANSWERED_SURVEY_DIALOG_ID = 100;
	/**
	 * Window root captured in onCreate so onDestroy can detach every child view.
	 */
	ViewGroup rootView;
	
	/**
	 * Sets the screen up from the launching intent. Without a card extra it only shows a toast and
	 * finishes, so every later method can assume contactInfo was non-null at start.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.formcontactinfo);
		
		// NFC foreground dispatch is set up only from API level 10; on older devices mAdapter
		// stays null, and onResume and onPause return before using it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
			mAdapter = NfcAdapter.getDefaultAdapter(this);
			mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		}	
		
		rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
		
		// If the package lookup fails, the version name becomes an empty string and the title is
		// just the app name followed by a space.
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
			
		}
		
		String title = getString(R.string.app_name);
		CommonHelper.versionName = pInfo != null? pInfo.versionName : "";
		this.setTitle(title + " " + CommonHelper.versionName);
		
		// Both extras are optional; a missing tag extra leaves tagInfo null, which the queued
		// ScanInfo then carries.
		if(getIntent().hasExtra(EXTRA_SCANNED_BCARD_INFO))
			contactInfo = getIntent().getParcelableExtra(EXTRA_SCANNED_BCARD_INFO);
		
		if(getIntent().hasExtra(EXTRA_SCANNED_TAG_INFO))
			tagInfo = getIntent().getParcelableExtra(EXTRA_SCANNED_TAG_INFO);
		
		if(contactInfo != null) {

			// A card that arrives without a scan ID gets a random one here, before the save task
			// and the answer-set queries, which all look rows up by this ID.
			if(contactInfo.getScanID() == null) {
				contactInfo.setScanID(UUID.randomUUID());
			}
			
			// Saving is skipped only when viewing a lead that is already saved. With
			// EXTRA_VIEW_SCANNED true and EXTRA_LEAD_SAVED missing or true, nothing is saved. With
			// EXTRA_VIEW_SCANNED false, or with EXTRA_LEAD_SAVED false, the card is saved and the
			// scan action below runs.
			if(!getIntent().getBooleanExtra(EXTRA_VIEW_SCANNED, false) || !getIntent().getBooleanExtra(EXTRA_LEAD_SAVED, true)) {
				BCardInfoSaveTask bcardSaver = new BCardInfoSaveTask();
				// The save runs in the background while the views below are filled, so newLeadInfo
				// is not set yet when onCreate returns.
				bcardSaver.execute(contactInfo);			
			
				// scanActionMode 2 starts fetching questionnaires at once, and mode 1 opens the
				// card editor. Both only start async work or another activity, so the view lookups
				// below still run and the screen is ready when the user comes back.
				if(PreferenceHelper.getPreferenceIntegerValue(getApplicationContext(), "scanActionMode") == 2) {
					startQuestionnaire(null);
				}
				
				if(PreferenceHelper.getPreferenceIntegerValue(getApplicationContext(), "scanActionMode") == 1) {
					isDirectEdit = true;
					openContactEdit();
				}
			}
			
			// Views are looked up only inside this branch; setContactInfo and the dialogs use
			// these fields, and the screen finishes when there is no card.
			txtContactFullname = (TextView)this.findViewById(R.id.txtContactFullname);
			txtContactCompany = (TextView)this.findViewById(R.id.txtContactCompany);
			txtContactDivision = (TextView)this.findViewById(R.id.txtContactDivision);
			txtContactTitle = (TextView)this.findViewById(R.id.txtContactTitle);
			txtContactAddress1 = (TextView)this.findViewById(R.id.txtContactAddress1);
			txtContactAddress2 = (TextView)this.findViewById(R.id.txtContactAddress2);
			txtContactAddress3 = (TextView)this.findViewById(R.id.txtContactAddress3);
			txtContactCity = (TextView)this.findViewById(R.id.txtContactCity);
			txtContactState = (TextView)this.findViewById(R.id.txtContactState);
			txtContactZip = (TextView)this.findViewById(R.id.txtContactZip);
			txtContactCountry = (TextView)this.findViewById(R.id.txtContactCountry);
			txtContactPhone1 = (TextView)this.findViewById(R.id.txtContactPhone1);
			txtContactPhone2 = (TextView)this.findViewById(R.id.txtContactPhone2);
			txtContactFax = (TextView)this.findViewById(R.id.txtContactFax);
			txtContactEmail = (TextView)this.findViewById(R.id.txtContactEmail);
			txtContactUrl = (TextView)this.findViewById(R.id.txtContactURL);
			txtComments = (TextView)this.findViewById(R.id.txtComments);
			txtContactBadgeID = (TextView)this.findViewById(R.id.txtContactBadgeID);
			
			btnStartQuestionnaire = (Button)this.findViewById(R.id.btnStartQuestionnaire);
			btnAddComment = (Button)this.findViewById(R.id.btnAddComment);
			btnContent = (Button)this.findViewById(R.id.btnContent);
			
			photoLayout = (LinearLayout)this.findViewById(R.id.photoLayout);
			detailsLayout = (LinearLayout)this.findViewById(R.id.contact_layout);
			imgPreview = (ImageView)this.findViewById(R.id.imgPreview);
			actionsLayout = (RelativeLayout)this.findViewById(R.id.actionsLayout);
			
			// With a photo, the photo and its action buttons are shown, and EXTRA_PHOTO_ONLY then
			// hides the details block; without a photo, only the details are shown.
			if(contactInfo.getPhotoFilename() != null) {
				photoLayout.setVisibility(View.VISIBLE);
				actionsLayout.setVisibility(View.VISIBLE);
				setContactPhotoInfo(contactInfo.getPhotoFilename());
				if(getIntent().getBooleanExtra(EXTRA_PHOTO_ONLY, false)) {
					detailsLayout.setVisibility(View.GONE);
				}
				else {
					detailsLayout.setVisibility(View.VISIBLE);
					setContactInfo();
				}
			}
			else {
				photoLayout.setVisibility(View.GONE);
				actionsLayout.setVisibility(View.GONE);
				detailsLayout.setVisibility(View.VISIBLE);
				setContactInfo();
			}
		}
		else {
			// Nothing to show, so the activity ends right away with no result set.
			Toast.makeText(getApplicationContext(), "No BCard data found. Please try again.", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	
	/**
	 * Builds the dialog for each id used with showDialog. Callers call removeDialog after use, so
	 * the next showDialog builds a new dialog; the questionnaire chooser depends on this to show a
	 * fresh list from its args each time.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		
		switch(id) {
			case ADD_COMMENT_DIALOG_ID:
				// The notes editor is filled with the lead's current comments, or with an empty
				// string when there are none.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);				
				View viewComment = View.inflate(this, R.layout.dialogedititem, null);
				final EditText editComment = (EditText)viewComment.findViewById(R.id.editDialogField);
				editComment.setMinLines(10);
				if(contactInfo.getComments() != null)
					editComment.setText(contactInfo.getComments());
				else
					editComment.setText("");
						
				builder.setView(viewComment);
				
				builder.setIcon(android.R.drawable.ic_input_add)
					.setTitle("Contact Notes")
					.setMessage("Add or modify Contact notes.");

				// Both buttons share contactCommentDialogClickListener, which decides what to do
				// from the button id it receives.
				builder.setPositiveButton(android.R.string.ok, contactCommentDialogClickListener)
					.setNegativeButton(android.R.string.cancel, contactCommentDialogClickListener);
				
				// The dialog cannot be cancelled by touch, and the key listener below swallows
				// Back, so it closes only through OK or Cancel, or through the OK press that
				// onPause makes.
				builder.setCancelable(false);
				builder.setOnCancelListener(null);
				
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent alertEvent) {
						// Returning true marks Back as handled, so the dialog stays open.
						if(keyCode == KeyEvent.KEYCODE_BACK)
							return true;
						return false;
					}
				});
				
				// The reference lets onPause reach the OK button while the dialog is showing.
				commentDialog = builder.create();
				dialog = commentDialog;
				break;
			case GET_QUESTIONNAIRES_PROGRESS_DIALOG_ID:
				dialog = DisplayablesHelper.createProgressDialog(this, 
						getString(R.string.WAIT_PROMPT), 
						getString(R.string.PROGRESS_DIALOG_GET_QUESTIONNAIRE_PROMPT), 
						true);
				break;
			case SELECT_QUESTIONNAIRE_DIALOG_ID:
				try {
					// The list comes from QuestionnaireFetcher, which sends this dialog only when
					// more than one questionnaire was found.
					Parcelable[] temp = args.getParcelableArray("EXTRA_QUESTIONNAIRES");
					final Questionnaire[] finalQuestionnaires = new Questionnaire[temp.length];
					
					if(temp != null) {
						// System.arraycopy checks the type of each element at run time, so the
						// Parcelable array can be copied into a Questionnaire array without
						// casting each item.
						System.arraycopy(temp, 0, finalQuestionnaires, 0, finalQuestionnaires.length);						
						String[] questionnaireNames = new String[finalQuestionnaires.length];
						for (int i = 0; i < finalQuestionnaires.length; i++) {
							questionnaireNames[i] = finalQuestionnaires[i].getTitle();
						}
						
						AlertDialog.Builder qbuilder = new AlertDialog.Builder(this);						
						qbuilder.setTitle(getString(R.string.DIALOG_SELECT_QUESTIONNAIRE));
						// The position of the tapped row is also the index into
						// finalQuestionnaires, because the names were built in the same order.
						qbuilder.setItems(questionnaireNames, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int position) {
								try {
									// Looks for the newest answer set for this scan and
									// questionnaire that has already been sent. If one exists, it
									// is reopened for editing rather than starting a blank survey.
									AnswerSetInfo lastAnsweredSurvey = CommonHelper.getDBManager(getApplicationContext()).getAnswerSetDao().queryForFirst(
											CommonHelper.getDBManager(getApplicationContext()).getAnswerSetDao().queryBuilder()
											.orderBy("DateCreated", false)
											.where()
											.eq("ScanID", contactInfo.getScanID())
											.and()
											.eq("QuestionnaireID", finalQuestionnaires[position].getID())
											.and()
											.eq("HasBeenSent", true)
											.prepare());
									
									if(lastAnsweredSurvey != null) {
										openLastAnswered(lastAnsweredSurvey.getAnswerSetID());
									}
									else {
										// QnAManager holds the chosen questionnaire, plus a Vector
										// copy of its items, in shared static state that the
										// survey screens read.
										QnAManager.setCurrentQuestionnaire(finalQuestionnaires[position]);
										QnAManager.InitiallyFetchedQuestionnaire = new Vector<QuestionnaireItem>(Arrays.asList(finalQuestionnaires[position].getQuestionnaireItems()));
										
										// Display mode 1 without branching opens the single survey
										// page; any other mode, or branching, uses the
										// step-by-step questionnaire manager. A null HasBranching
										// counts as no branching, because
										// Boolean.TRUE.equals(null) is false.
										if(finalQuestionnaires[position].getDisplayMode() != null 
												&& finalQuestionnaires[position].getDisplayMode().intValue() == 1 
												&& !Boolean.TRUE.equals(finalQuestionnaires[position].getHasBranching())) {
											openSurveyPage();
										}
										else {
											startQuestionnaire(false);
										}
									}
								}
								catch (Exception ex) {
									ex.printStackTrace();
								}
								// The chooser is removed after every tap, even when the lookup
								// above threw, so the next fetch builds a new one.
								removeDialog(SELECT_QUESTIONNAIRE_DIALOG_ID);
							}
						});
						
						// In scanActionMode 2, with enforceDirectSurveyCompletion on, the chooser
						// cannot be dismissed without picking a questionnaire.
						if(PreferenceHelper.getPreferenceIntegerValue(getApplicationContext(), "scanActionMode") == 2 
								&& PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "enforceDirectSurveyCompletion")) {
							qbuilder.setCancelable(false);
						}
						dialog = qbuilder.create();
						
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			// Progress dialogs for the ContactUpdater, openLastAnswered and FiraLeadRetriever
			// flows; each task removes its own dialog in onPostExecute.
			case UPDATE_CONTACT_DIALOG_ID:
				dialog = DisplayablesHelper.createProgressDialog(this,
						"Lead Update", 
						"Updating lead...", 
						true);
				break;
			case OPEN_ANSWERED_SURVEY_DIALOG_ID:
				dialog = DisplayablesHelper.createProgressDialog(this, 
						"Answered Survey", 
						"Opening last answered survey...", 
						true);
				break;
			case LEAD_RETRIEVAL_DIALOG_ID:
				dialog = DisplayablesHelper.createProgressDialog(this, 
						"Lead Retrieval", 
						"Retrieving lead...", 
						true);
				break;
			// Dialog id 44 asks for a Bluetooth printer MAC address and stores it under the
			// printerAddress preference.
			case 44:
				AlertDialog.Builder macAddressBuilder = new AlertDialog.Builder(this);				
				final View viewAddress = View.inflate(this, R.layout.dialogedititem, null);				
				final EditText editAddress = (EditText)viewAddress.findViewById(R.id.editDialogField);
				macAddressBuilder.setView(viewAddress);
				
				macAddressBuilder.setIcon(android.R.drawable.ic_input_add)
					.setTitle("Printer Address")
					.setMessage("Add a bluetooth printer MAC address");

				macAddressBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// An empty entry only shows a toast and leaves the stored address as
							// it was. A non-empty one is saved, then read back from preferences
							// and given to the shared printer before a connection is opened.
							if(!editAddress.getText().toString().equalsIgnoreCase("")) {
								PreferenceHelper.editPreference(getApplicationContext(), "printerAddress", editAddress.getText().toString());
								removeDialog(44);
								CommonHelper.getBluetoothPrinter().setAddress(PreferenceHelper.getPreferenceStringValue(getApplicationContext(), "printerAddress"));
								CommonHelper.getBluetoothPrinter().OpenBTConnection(true);
							}
							else {
								Toast.makeText(getApplicationContext(), "You have not defined a MAC address.", Toast.LENGTH_LONG).show();
							}
						}
						catch(Exception ex) {
							ex.printStackTrace();
						}
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(44);
					}
				});
				
				dialog = macAddressBuilder.create();
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Handles NFC intents delivered through foreground dispatch. It tries readers in a fixed order
	 * and stops at the first one that gives a lead or a printer address. Encrypted NDEF data gives
	 * type 1, a vCard record type 2 and a FIRA card type 3. Tags without NDEF messages are read
	 * with read1kTag, and a utility card only sets the printer. Leftover NDEF content goes to an
	 * online lookup, and an empty tag becomes a blank lead when allowed.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		try {
			Throwable thrown = null;
			
			// Other intent actions are ignored, and on devices below API level 10 no intent is
			// handled here.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1 
					&& (intent.getAction().equalsIgnoreCase(NfcAdapter.ACTION_TAG_DISCOVERED) 
							|| intent.getAction().equalsIgnoreCase(NfcAdapter.ACTION_NDEF_DISCOVERED) 
							|| intent.getAction().equalsIgnoreCase(NfcAdapter.ACTION_TECH_DISCOVERED))) {
				
				// With scanning turned off, nothing is read; the deactivated message is shown at
				// the end instead.
				if(!PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "enableScan")) {
					thrown = new Throwable(getString(R.string.DEACTIVATED_EVENT_MESSAGE));
				}
				else {
					try {
						NdefMessage[] NDEFs = null;
						Tag readTag = null;
						int contentType = -1;
						NFCHelper.BCardHelper.ReadResult result = null;
						
						if(intent.hasExtra(NfcAdapter.EXTRA_TAG))
							readTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);							
						
						Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
						if (rawMsgs != null && rawMsgs.length > 0) {							
							NDEFs = new NdefMessage[rawMsgs.length];
							System.arraycopy(rawMsgs, 0, NDEFs, 0, NDEFs.length);
							// NDEF messages are first read with the selected event's decryption
							// key; a finished read means encrypted badge data, type 1.
							result = NFCHelper.BCardHelper.readNdef(CommonHelper.getSelectedEvent().getDecryptionKey(), NDEFs);
							
							if(result.isReadDone()) {
								contentType = 1;
							}
							else {
								// When decryption fails, only the first record of each message is
								// checked. With several vCard messages the last one wins, because
								// result is overwritten on each match.
								for (NdefMessage ndefMessage : NDEFs) {													
									NdefRecord[] ndefRecords = ndefMessage.getRecords();
									if(ndefRecords != null && ndefRecords.length > 0) {
										String rType = new String(ndefRecords[0].getType());
										
										if(rType.equalsIgnoreCase("text/x-vCard")) {
											result = new NFCHelper.BCardHelper.ReadResult(true, new String(ndefRecords[0].getPayload(), "UTF-8"));
											contentType = 2;
										}
										else if(rType.equalsIgnoreCase("application/vnd.bluetooth.ep.oob")) {
											UtilityCard utilCard = new UtilityCard();
											String address = utilCard.readNDEFUtilityCard(ndefRecords[0].getPayload());
											if(address != null && !address.equalsIgnoreCase("")) {
												Toast.makeText(getApplicationContext(), "Attempting connection to printer...", Toast.LENGTH_LONG).show();
												PreferenceHelper.editPreference(getApplicationContext(), "printerAddress", address);
												CommonHelper.getBluetoothPrinter().setAddress(address);
												CommonHelper.getBluetoothPrinter().OpenBTConnection(true);
											}
										}
									}
								}
							}
						}
						else {
							// With no NDEF messages, the tag is first read as a FIRA card using
							// the firaReadKey preference after hex conversion. If a person is
							// found, it is handled as type 3 and no other reader is tried.
							Person p = NFCHelper.BCardHelper.ReadFIRACardData(readTag, CommonHelper.toHexRepresentationBytes(PreferenceHelper.getPreferenceStringValue(getApplicationContext(), "firaReadKey")));
							
							if(p != null) {
								contentType = 3;
								
								handleScannedData(
										new BCardInfo(), 
										result, 
										NFCHelper.parseTagCode(intent), 
										CommonHelper.getTagInfo(readTag), 
										contentType,
										p);
								return;
							}
							
							if(readTag != null) {
								// Otherwise the raw tag is read with read1kTag and
								// CommonHelper.B_KEY_BYTES; only a finished read counts as type 1.
								result = NFCHelper.BCardHelper.read1kTag(readTag, null, CommonHelper.B_KEY_BYTES);					
								if(result.isReadDone())
									contentType = 1;
							}
						}
						
						// No reader produced badge data, so the tag is tried as a utility card; if
						// it holds a printer address, the printer is connected and the scan ends
						// there.
						if(result == null || !result.isReadDone()) {
							UtilityCard utilCard = new UtilityCard();
							if(utilCard.ReadUtilityCardData(readTag)) {
								Toast.makeText(getApplicationContext(), "Attempting connection to printer...", Toast.LENGTH_LONG).show();
								PreferenceHelper.editPreference(getApplicationContext(), "printerAddress", utilCard.utilityData.PrinterAddress);
								CommonHelper.getBluetoothPrinter().setAddress(utilCard.utilityData.PrinterAddress);
								CommonHelper.getBluetoothPrinter().OpenBTConnection(true);
								return;
							}							
						}
						else {
							// Any finished read (types 1, 2 or 3) goes on to validation and
							// display, and the remaining fallbacks are skipped.
							handleScannedData(
									new BCardInfo(),
									result, 
									NFCHelper.parseTagCode(intent), 
									CommonHelper.getTagInfo(readTag), 
									contentType,
									null);
							return;
						}
						
						if(readTag != null) {
							Person p = null;							
							// NDEF content that no earlier step recognised is read as a virtual
							// FIRA card, and the card is looked up online by FiraLeadRetriever
							// instead of being shown directly.
							if(NDEFs != null && NDEFs.length > 0) {
								p = NFCHelper.BCardHelper.readFIRAvirtualCardData("PLACEHOLDER_KEY1".getBytes(), "PLACEHOLDER_KEY2".getBytes(), NDEFs);
								
								BCardInfo bcard = new BCardInfo();
								bcard.fromPerson(p);
								new FiraLeadRetriever().execute(bcard);
								return;
							}
							else if((NDEFs == null || NDEFs.length <= 0) && !PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "allowEmptyTagScan")) {
								Toast.makeText(getApplicationContext(), "Empty tag read", Toast.LENGTH_LONG).show();
								return;
							}
				            else {
				            	// With empty scans allowed, a person with blank names is handed on
				            	// as type 0, and handleScannedData then gives it a badge chip from
				            	// the tag code or a random UUID.
				            	p = new Person();
				            	p.setFirstName("");
				            	p.setLastName("");
				            	contentType = 0;				            	
				            	result.setReadDone(true);
				            }
				            handleScannedData(
									new BCardInfo(), 
									result, 
									NFCHelper.parseTagCode(intent), 
									CommonHelper.getTagInfo(readTag), 
									contentType, 
									p);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// The toast waits until the end so the deactivated case shows one message without
				// reading the tag.
				if(thrown != null)
					Toast.makeText(getApplicationContext(), getString(R.string.DEACTIVATED_EVENT_MESSAGE), Toast.LENGTH_LONG).show(); 
			}
		}
		finally {}
	}
	
	/**
	 * Turns one tag read into a BCardInfo, rejects it when the chip is empty, the event does not
	 * match or the date is out of range, and fills in missing IDs. Only when the tag code differs
	 * from the lead on screen does it hand the current lead back by broadcast and open the new
	 * one.
	 */
	private void handleScannedData(BCardInfo bcardInfo, NFCHelper.BCardHelper.ReadResult result, String tagCode, TagInfo details, int contentType, Person p) {		
		try {
			// Printing covers the lead currently on screen, which is being left for the new scan,
			// not bcardInfo.
			checkModeAndPrint(contactInfo);
			// 1: encrypted badge data, 2: vCard record, 3: FIRA card person, 0: empty tag
			switch (contentType) {
				case 1:
					// Encrypted badge data is parsed by BCardInfo itself, so the event ID comes
					// from the badge. The other types take the selected event's ID and so always
					// pass the event check below.
					bcardInfo.Parse(result.getReadResult());
					break;
				case 2:
					bcardInfo.fromPerson(VCardRecord.parse(result.getReadResult().getBytes()));
					bcardInfo.setEventID(CommonHelper.getSelectedEvent().getEventID());
					break;
				case 0:
				case 3:
					bcardInfo.fromPerson(p);
					bcardInfo.setEventID(CommonHelper.getSelectedEvent().getEventID());
					break;
				default:
					break;
			}
			
			// A blank or whitespace-only badge chip is refused unless allowEmptyTagScan is on; in
			// that case a chip is made up below.
			if((bcardInfo.getBCardChip() == null || StringUtils.isBlank(bcardInfo.getBCardChip()) || StringUtils.isBlank(bcardInfo.getBCardChip().trim()))
				&& !PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "allowEmptyTagScan")) {
				Toast.makeText(getApplicationContext(), "Empty tag read", Toast.LENGTH_LONG).show();
			}
			else if(!PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "allowAllBadges") && !bcardInfo.getEventID().equalsIgnoreCase(CommonHelper.getSelectedEvent().getEventID())) {
				Toast.makeText(getApplicationContext(), "Incompatibility between read badge and current event.", Toast.LENGTH_LONG).show();
			}
			else if(!PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "openCalendarScans") 
					&& CommonHelper.getSelectedEvent().getSubscription() == null && !CommonHelper.getSelectedEvent().isWithinValidDates()) {
				Toast.makeText(getApplicationContext(), "Scans before or after the event are not allowed.", Toast.LENGTH_LONG).show();
			}
			else {
				// A missing chip is filled from the card's tag code, or from a random UUID when
				// that is blank too, so every saved lead has a non-blank chip.
				if(bcardInfo.getBCardChip() == null || StringUtils.isBlank(bcardInfo.getBCardChip()) || StringUtils.isBlank(bcardInfo.getBCardChip().trim())) {
					
					if((bcardInfo.getTagCode() == null || StringUtils.isBlank(bcardInfo.getTagCode()) || StringUtils.isBlank(bcardInfo.getTagCode().trim()))) {
						bcardInfo.setBCardChip(UUID.randomUUID().toString());
					}
					else {
						bcardInfo.setBCardChip(bcardInfo.getTagCode());
					}
				}
				
				// With no event on the card, the selected event's ID is used, or "0" when no event
				// is selected.
				if(bcardInfo.getEventID() == null || StringUtils.isBlank(bcardInfo.getEventID()) || StringUtils.isBlank(bcardInfo.getEventID().trim())) {
					if(CommonHelper.getSelectedEvent() != null) {
						String eventID = CommonHelper.getSelectedEvent().getEventID();
						bcardInfo.setEventID(eventID);
					}
					else {
						bcardInfo.setEventID("0");
					}
				}
				
				// The tag code from the intent replaces whatever the card held; it is set after
				// the chip step above, so that step sees only a tag code that Parse filled in.
				bcardInfo.setTagCode(tagCode);	
				bcardInfo.setScanDate(new Date());
				bcardInfo.setCardData(result != null? result.getReadResult() : null);
				bcardInfo.setProcessed(true);
				
				// Re-reading the tag of the lead already on screen does nothing. A different tag
				// code sends the current lead (and the card if it was edited) in an
				// ACTION_NEW_SCAN broadcast and opens a new screen for the new card.
				if(!bcardInfo.getTagCode().equalsIgnoreCase(contactInfo.getTagCode())) {
					Intent scanIntent = new Intent("ralmetix.MyFair.ACTION_NEW_SCAN");
					if(isEdited) {
						scanIntent.putExtra("EXTRA_EDITED_BCARD", contactInfo);
					}
					scanIntent.putExtra("EXTRA_NEW_LEAD_INFO", newLeadInfo);
					getApplicationContext().sendBroadcast(scanIntent);
					
					Intent bcardIntent = new Intent(this, ScreenContactInformation.class);
					bcardIntent.putExtra(EXTRA_SCANNED_BCARD_INFO, bcardInfo);
					bcardIntent.putExtra(EXTRA_SCANNED_TAG_INFO, details);
					// Request code 5 chains screens: when the new screen returns, onActivityResult
					// passes its result up and this one finishes too.
					startActivityForResult(bcardIntent, 5);
				}
			}			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {}
	}
	
	/**
	 * Handles the results of the child screens this activity started. Each case checks its own
	 * result code and data before it touches contactInfo, and the superclass is called at the end
	 * for all codes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			// A screen opened for a newer scan has finished; its result is forwarded unchanged so
			// the whole chain returns to the caller with the latest lead.
			case 5:				
				setResult(resultCode, data);
				finish();
				break;
			case REQUEST_SHOW_ANSWERED_SURVEYS:
				// A survey picked in the log is reopened through openLastAnswered, which checks
				// that it belongs to this scan.
				if(resultCode == Activity.RESULT_OK && data != null) {
					if(data.hasExtra(EXTRA_SELECTED_ANSWERSET_ID)) {
						openLastAnswered((UUID)data.getSerializableExtra(EXTRA_SELECTED_ANSWERSET_ID));
					}
				}
			case REQUEST_SHOW_EDIT_BCARD:
				// The edited card replaces contactInfo, and isEdited is set before the save task
				// starts, so the task takes its update path. The task compares info to contactInfo
				// by reference, and it runs in the background.
				if(resultCode == Activity.RESULT_OK && data != null) {
					BCardInfo tempInfo = data.getParcelableExtra("EXTRA_BCARD_INFO");
					if(tempInfo != null) {
						contactInfo = tempInfo;
						
						detailsLayout.setVisibility(View.VISIBLE);
						setContactInfo();
						isEdited = true;
						
						BCardInfoSaveTask submitter = new BCardInfoSaveTask();
						submitter.execute(contactInfo);
					}
				}
		  		break;
		  	// Result of retakePhoto; only a result carrying a fileName extra is handled.
		  	case 36:
		  		if(data != null) {
		  			if(data.hasExtra("fileName")) {
			  			try {
			  				String photoFileName = data.getStringExtra("fileName");
				  			// The new photo is decoded first. The old file is deleted and the
				  			// filename replaced only when decoding succeeds, so a failed capture
				  			// keeps the current photo.
				  			Bitmap newBitmap = getBitmapFromFile(photoFileName);
				  			if(newBitmap != null) {
				  				imgPreview.setImageBitmap(newBitmap);
								CommonHelper.deleteFile(contactInfo.getPhotoFilename());
								contactInfo.setPhotoFilename(photoFileName);		
								contactInfo.setActivationCode(CommonHelper.getSelectedEvent().getActivationCode().getActivationCode());			
								
								// Every LeadInfo row whose ID equals this scan ID gets the new
								// photo filename.
								Iterator<LeadInfo> iterator = CommonHelper.getDBManager(getApplicationContext()).getLeadInfoDao().queryBuilder().where().eq("ID", contactInfo.getScanID()).query().iterator();
								while(iterator.hasNext()) {
									LeadInfo lead = iterator.next();
									lead.setPhotoFilename(photoFileName);							
									CommonHelper.getDBManager(getApplicationContext()).getLeadInfoDao().update(lead);							
								}								
								
								// Uploads are allowed from two days before the start to two days
								// after the end. For an event starting day 10 at 09:00 and ending
								// day 12 at 18:00, the window runs from day 8 09:00 to day 14
								// 18:00; outside it, nothing is queued unless
								// allowOnlineSubmission is on. The local rows above are already
								// updated either way.
								Date startDate = CommonHelper.getSelectedEvent().getStartDate();
								Date endDate = CommonHelper.getSelectedEvent().getEndDate();
								Date now = new Date();
								
								if(startDate != null && endDate != null) {
									if((now.before(DateUtils.addDays(startDate, -2)) || now.after(DateUtils.addDays(endDate, 2)))
											&& !PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "allowOnlineSubmission")) {
										Toast.makeText(getApplicationContext(), "Submission not allowed outside this event's running dates", Toast.LENGTH_LONG).show();
										return;
									}
								}
				  				
				  				// The whole card is serialised to JSON as a business-card photo
				  				// item; it is queued only when isQueueActive could start the queue
				  				// threads.
				  				QueueItem photoItem = new QueueItem(CommonHelper.CompanyID, GsonUtils.createGson().toJson(contactInfo), 49, new Date(), null, MyFairQueueManager.BUSINESS_CARD_PHOTO_TYPE, false);
	               				if(isQueueActive())
	               					CommonHelper.queueManager.addToQueue(photoItem);
				  			}
				  		}
			  			catch (Exception e) {
			  				e.printStackTrace();
			  			}
			  			finally {}
		  			}
		  		}
		  		break;
			default:
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Starts the shared queue monitor and queue manager threads the first time they are missing.
	 * Both get the same "lock" string, and later calls reuse the existing instances. It returns
	 * false only if building or starting one of them throws, and callers then skip enqueueing.
	 */
	private boolean isQueueActive() {
		boolean result = true;
		
		try {
			if(CommonHelper.queueMonitor == null){
                  CommonHelper.queueMonitor = new MyFairQueueMonitor("lock", 5000);
                  Thread queueMonitorThread = new Thread(CommonHelper.queueMonitor);
                  queueMonitorThread.setName("QueueMonitor");
                  queueMonitorThread.start();
            }
			
			if(CommonHelper.queueManager == null){
                  CommonHelper.queueManager = new MyFairQueueManager(CommonHelper.getDBManager(getApplicationContext()), "lock", getApplicationContext());
                  Thread qManagerThread = new Thread(CommonHelper.queueManager);
                  qManagerThread.setName("QueueManager");
                  qManagerThread.start();
            }
		}
		catch (Exception ex) {
			result = false;
			ex.printStackTrace();
		}
			
		return result;
	}
	
	/**
	 * Null filters and tech lists in foreground dispatch send every discovered tag to this
	 * activity while it is resumed, ahead of other apps.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(!(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1)) return;
		if(mAdapter != null)
			mAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
	}
	
	/**
	 * An open notes dialog is confirmed here, so text typed before the screen is left is saved and
	 * queued as if OK had been pressed. Foreground dispatch is then released.
	 */
	@Override
	protected void onPause() {
		if (commentDialog != null && commentDialog.isShowing())
			commentDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		
		super.onPause();
		if(!(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1)) return;
		if(mAdapter != null)
			mAdapter.disableForegroundDispatch(this);		
	}
	
	 /**
	  * Menu items that depend on preferences and printer state are shown or hidden in
	  * onPrepareOptionsMenu, which runs before each display.
	  */
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	     MenuInflater inflater = new MenuInflater(getApplicationContext());
	     inflater.inflate(R.menu.contactmenu, menu);
	     return super.onCreateOptionsMenu(menu);
	 }
	 
	 /**
	  * Sets menu visibility from the current preferences each time the menu opens. Any exception
	  * is caught and printed, and the items keep their last visibility.
	  */
	 @Override
	 public boolean onPrepareOptionsMenu(Menu menu) {
		try {
			try {
				if(PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "enablePrinting")) {
					// With a connected printer, both print items are shown and the connect item is
					// hidden. Without one, the print items are hidden, and the connect item is
					// shown only when a printer address is stored.
					if(CommonHelper.getConnectedPrinter() != null) {
						menu.findItem(R.id.mnu_print_survey).setVisible(true);
						menu.findItem(R.id.mnu_print_contact).setVisible(true);
						menu.findItem(R.id.menu_connect_printer).setVisible(false);
					}
					else {
						menu.findItem(R.id.mnu_print_survey).setVisible(false);
						menu.findItem(R.id.mnu_print_contact).setVisible(false);
						String address = PreferenceHelper.getPreferenceStringValue(getApplicationContext(), "printerAddress");
						if(address != null && !address.equalsIgnoreCase("")) {
							menu.findItem(R.id.menu_connect_printer).setVisible(true);
						}
					}
				}
				else {
					menu.findItem(R.id.mnu_print_survey).setVisible(false);
					menu.findItem(R.id.mnu_print_contact).setVisible(false);
				}
				
				// Only hidden here, never shown, so the item's visibility comes from the menu
				// resource when enableContactEdit is on.
				if(!PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "enableContactEdit")) {
					menu.findItem(R.id.mnu_edit_contact).setVisible(false);						
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		finally {
		}
		
		return super.onPrepareOptionsMenu(menu);
	 }
	 
	 /**
	  * Runs the action for each menu item; each handled item returns true, and unknown ids go to
	  * the superclass.
	  */
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
	        case R.id.menu_connect_printer:
	        	sendBroadcast(new Intent("ralmetix.MyFair.ACTION_PRINTER_CONNECTION_REQUEST"));
	        	result = true;
	        	break;
			case R.id.menuShowPreviousQuestionnaires:
				showPreviousVisits();
				result = true;
				break;
			case R.id.mnu_edit_contact:
				openContactEdit();
				result = true;
				break;
			case R.id.mnu_copy_contact:
				openContactCopy();
				result = true;
				break;
			case R.id.mnu_lead_content:
				openContent(null);
				result = true;
				break;
			case R.id.mnu_print_survey:
				// The survey print item opens the survey log through printContact, and only when a
				// printer is connected.
				if(CommonHelper.getConnectedPrinter() != null) {
					printContact();
				}
				else {
					Toast.makeText(getApplicationContext(), "Connect to a printer first", Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			case R.id.mnu_print_contact:
				if(CommonHelper.getConnectedPrinter() != null) {
					// printStyle is stored as a string preference and parsed to an int; the
					// contact is printed without answers or a survey title.
					int printStyle = Integer.parseInt(PreferenceHelper.getPreferenceStringValue(getApplicationContext(), "printStyle"));
					boolean showQuestionNumber = false;
					try {
						showQuestionNumber = PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "showQuestionNumber");
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
					PrintRecord.print(contactInfo, null, null, null, printStyle, CommonHelper.getBluetoothPrinter(), showQuestionNumber);
					Toast.makeText(getApplicationContext(), "Sent for printing...", Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(getApplicationContext(), "Connect to a printer first", Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			case R.id.mnu_add_contact:
		        // Before prompting, the lead is checked against the phone contacts by exact "first
		        // last" display name.
		        final AlertDialog.Builder alert = new AlertDialog.Builder(this);

		        final Context context = getApplicationContext();
		        final BCardInfo bCard = contactInfo;

		        // The prompt name joins salutation, first and last name with spaces and adds the
		        // suffix with no space; a salutation "Dr", first "Ana", last "Lee" and no suffix
		        // give "Dr Ana Lee".
		        String displayName = (StringUtils.defaultString(bCard.getSalutation()) + " " + StringUtils.defaultString(bCard.getFirstname()) + " " + StringUtils.defaultString(bCard.getLastname()) + StringUtils.defaultString(bCard.getSuffix())).trim();
		        if(!ContactExists(bCard, context)) {
					alert.setTitle("Add to Contacts");
		        	alert.setMessage("Add " + displayName + " to your phone's contacts?");

					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
									// The contacts insert runs on the UI thread when OK is tapped.
									// AddContact rethrows a failed batch, so the success toast is
									// skipped and the error is printed.
									ScreenContactInformation.AddContact(bCard, context);							
									Toast.makeText(getApplicationContext(), "Contact Added", Toast.LENGTH_LONG).show();
							}
							catch(Exception eIgnore) {
								eIgnore.printStackTrace();
							}	
						}
					});

					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						  // Canceled.
						}
					});

					alert.show();
				}
				else {
					Toast.makeText(getApplicationContext(), "Contact already exists", Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
	    
	    return result;
	 }
	 
	 /**
	  * The result always carries newLeadInfo. It is RESULT_OK with the edited card only after an
	  * edit or server update, and RESULT_CANCELED otherwise. Printing is started on a background
	  * thread before the screen finishes.
	  */
	 @Override
	 public void onBackPressed() {
		 Intent returnIntent = new Intent();
		 returnIntent.putExtra("EXTRA_NEW_LEAD_INFO", newLeadInfo);
		 if(isEdited) {
			 returnIntent.putExtra("EXTRA_EDITED_BCARD", contactInfo);
			 setResult(RESULT_OK, returnIntent);
		 }
		 else {
			 setResult(RESULT_CANCELED, returnIntent);
		 }
		 checkModeAndPrint(contactInfo);
		 finish();
	 }
	 
	 /**
	  * Loads an answer set's answers in the background and prints them with the card on the UI
	  * thread; with no answer set ID, only the card is printed.
	  */
	 private class PrinterTask extends AsyncTask<UUID, Void, AnswerSetItem[]> {

		private String surveyTitle;
		private BCardInfo info;
		
		public PrinterTask(BCardInfo info, String surveyTitle) {
			this.surveyTitle = surveyTitle;
			this.info = info;
		}
		
		@Override
		protected AnswerSetItem[] doInBackground(UUID... params) {
			AnswerSetItem[] result = null;
			
			try {
				// A null, empty or null-first argument list leaves the answers null, and
				// PrintRecord then prints the card alone.
				if(params != null)
					if(params.length > 0)
						if(params[0] != null)
							result = CommonHelper.getAnswersFromDB(params[0]);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(
				AnswerSetItem[] result) {
			int printStyle = Integer.parseInt(PreferenceHelper.getPreferenceStringValue(getApplicationContext(), "printStyle"));
			boolean showQuestionNumber = false;
			try {
				showQuestionNumber = PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "showQuestionNumber");
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			PrintRecord.print(info, null, result, surveyTitle, printStyle, CommonHelper.getBluetoothPrinter(), showQuestionNumber);
			// References are dropped after printing so the task does not keep the card alive.
			surveyTitle = null;
			info = null;
		}
	 }
	 
	 /**
	  * Opens the survey log for this card only when enableOldQuestionnaires is on; the chosen
	  * answer set comes back under REQUEST_SHOW_ANSWERED_SURVEYS.
	  */
	 private void showPreviousVisits() {
		try {
			if(PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "enableOldQuestionnaires")) {
				Intent qLogIntent = new Intent(this, ScreenQuestionnaireLog.class);
				qLogIntent.putExtra("EXTRA_BCARD_CONTACT", contactInfo);
				startActivityForResult(qLogIntent, REQUEST_SHOW_ANSWERED_SURVEYS);
			}
			else {
				Toast.makeText(getApplicationContext(), getString(R.string.DEACTIVATED_SURVEY_LOG_MSG), Toast.LENGTH_LONG).show();
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	 }	
	 
	 /**
	  * Opens the card editor when enableLeadEdit is on; the edited card returns under
	  * REQUEST_SHOW_EDIT_BCARD, where it replaces contactInfo and is saved.
	  */
	 private void openContactEdit() {
		 
		if(PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "enableLeadEdit")) {
			Intent editIntent = new Intent(this, ScreenEditBCard.class);
			editIntent.putExtra("EXTRA_BCARD_INFO", contactInfo);
			editIntent.putExtra("EXTRA_DIRECT_EDIT", isDirectEdit);
			startActivityForResult(editIntent, REQUEST_SHOW_EDIT_BCARD);
		}
		else {
			Toast.makeText(getApplicationContext(), "Deactivated event. Contact edits are not allowed.", Toast.LENGTH_LONG).show();
		}
	 }
	 
	 /**
	  * Saves a copy of the lead as a separate lead when enableContactCopy is on. The screen keeps
	  * showing the original.
	  */
	 private void openContactCopy() {
		 BCardInfo contactCopy;
		try {
			if(PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "enableContactCopy")) {
				 contactCopy = contactInfo.clone();
				 if(contactCopy != null) {
					 // The copy gets a new scan ID and date and no notes. Because it is not the
					 // same object as contactInfo, BCardInfoSaveTask creates a new LeadInfo for it
					 // even when isEdited is true.
					 contactCopy.setScanID(UUID.randomUUID());
					 contactCopy.setScanDate(new Date());
					 contactCopy.setComments("");
					 
					 Toast.makeText(getApplicationContext(), "Contact copied to a new lead.", Toast.LENGTH_LONG).show();
					
					BCardInfoSaveTask bcardSaver = new BCardInfoSaveTask();
					bcardSaver.execute(contactCopy);
				 }
			}
			else {
				Toast.makeText(getApplicationContext(), "Deactivated event. Contact copy is not allowed.", Toast.LENGTH_LONG).show();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	 }
	 
	 /**
	  * The print-survey menu item leads here, and it only opens the survey log, from which a past
	  * survey can be reopened.
	  */
	 private void printContact() {
		 try {
			showPreviousVisits();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	 }
	 
	 /**
	  * Shows the card photo when it can be decoded; a missing or unreadable file leaves the
	  * preview as it was.
	  */
	 private void setContactPhotoInfo(String filename) {
		 try {
			 try {
				 Bitmap bmp = getBitmapFromFile(filename);
				 if(bmp != null)
					 imgPreview.setImageBitmap(bmp);
			 }
			 catch (Exception ex) {
				ex.printStackTrace();
			 }
		 }
		 finally {
			 
		 }
	 }
	 
	 /**
	  * Copies contactInfo into the text views, hides each empty field and sets the buttons from
	  * the preferences. It runs after onCreate, after an edit and after a server update, and any
	  * failure is printed and leaves the views partly filled.
	  */
	 private void setContactInfo() {
		 try {
			 // A blank salutation drops out with its space, while the first, middle and last names
			 // are joined with single spaces. Salutation "Mr", first "John", no middle name and
			 // last "Smith" gives "Mr John  Smith", with two spaces.
			 setTextViewVisibility(txtContactFullname, StringUtils.defaultIfBlank(StringUtils.defaultIfBlank(contactInfo.getSalutation(), "") + " ", "") + StringUtils.defaultIfEmpty(contactInfo.getFirstname(), "") +
					 " " + StringUtils.defaultIfBlank(contactInfo.getMiddlename(), "") + " " + StringUtils.defaultIfEmpty(contactInfo.getLastname(), ""));  
			 setTextViewVisibility(txtContactCompany, StringUtils.defaultIfEmpty(contactInfo.getCompany(), "").trim());
			 setTextViewVisibility(txtContactDivision, StringUtils.defaultIfEmpty(contactInfo.getDivision(), "").trim());
			 setTextViewVisibility(txtContactTitle, StringUtils.defaultIfEmpty(contactInfo.getTitle(), "").trim());
			 setTextViewVisibility(txtContactAddress1, StringUtils.defaultIfEmpty(contactInfo.getAddress1(), "").trim());
			 setTextViewVisibility(txtContactAddress2, StringUtils.defaultIfEmpty(contactInfo.getAddress2(), "").trim());
			 setTextViewVisibility(txtContactAddress3, StringUtils.defaultIfEmpty(contactInfo.getAddress3(), "").trim());
			 setTextViewVisibility(txtContactCity, StringUtils.defaultIfEmpty(contactInfo.getCity(), "").trim());
			 setTextViewVisibility(txtContactState, StringUtils.defaultIfEmpty(contactInfo.getState(), "").trim());
			 setTextViewVisibility(txtContactZip, StringUtils.defaultIfEmpty(contactInfo.getZip(), "").trim());
			 setTextViewVisibility(txtContactCountry, StringUtils.defaultIfEmpty(contactInfo.getCountry(), "").trim());
			 
			 String badgeID = contactInfo.getBCardChip();
			 // The badge line is set only for a non-blank chip; otherwise the view keeps its
			 // layout visibility and its earlier text.
			 if(!StringUtils.isBlank(badgeID)) {			 
				 setTextViewVisibility(txtContactBadgeID, StringUtils.defaultIfEmpty("ID: " + contactInfo.getBCardChip(), "").trim());
			 }
			 // With a country code, it is added in brackets only in front of non-blank numbers.
			 // Code "30" and phone1 "210 123" show "(30) 210 123", and a blank fax stays empty and
			 // is hidden.
			 if(contactInfo.getTelCountryCode() == null || contactInfo.getTelCountryCode().trim().equalsIgnoreCase("")) {
				 setTextViewVisibility(txtContactPhone1, StringUtils.defaultIfEmpty(contactInfo.getPhone1(), "").trim());
				 setTextViewVisibility(txtContactPhone2, StringUtils.defaultIfEmpty(contactInfo.getPhone2(), "").trim());
				 setTextViewVisibility(txtContactFax, StringUtils.defaultIfEmpty(contactInfo.getFax(), "").trim());
			 }
			 else {
				 String telPrefix = "(" + contactInfo.getTelCountryCode() + ") ";
				 String telPrefixPhone1 = "";
				 String telPrefixPhone2 = "";
				 String telPrefixFax = "";
				 
				 if (!StringUtils.isBlank(contactInfo.getPhone1()))
					 telPrefixPhone1 = telPrefix;
				 
				 if (!StringUtils.isBlank(contactInfo.getPhone2()))
					 telPrefixPhone2 = telPrefix;
				 
				 if (!StringUtils.isBlank(contactInfo.getFax()))
					 telPrefixFax = telPrefix;
				 
				 setTextViewVisibility(txtContactPhone1, telPrefixPhone1 + StringUtils.defaultIfEmpty(contactInfo.getPhone1(), "").trim());
				 setTextViewVisibility(txtContactPhone2, telPrefixPhone2 + StringUtils.defaultIfEmpty(contactInfo.getPhone2(), "").trim());
				 setTextViewVisibility(txtContactFax, telPrefixFax + StringUtils.defaultIfEmpty(contactInfo.getFax(), "").trim());
			 }
			 
			 setTextViewVisibility(txtContactEmail, StringUtils.defaultIfEmpty(contactInfo.getEmail(), "").trim());
			 setTextViewVisibility(txtContactUrl, StringUtils.defaultIfEmpty(contactInfo.getURL(), "").trim());
			 
			 try {
				 // Notes stored on the LeadInfo row win over the card's own notes and are copied
				 // onto contactInfo. Without a scan ID, the notes view is left untouched.
				 BCardInfo info = null;
				if (contactInfo != null) {
					UUID temp = contactInfo.getScanID();
					
					if(temp != null) {
						LeadInfo leadInfo = CommonHelper.getDBManager(getApplicationContext()).getLeadInfoDao().queryForId(temp);
						if(leadInfo != null) {
							info = leadInfo.getBCardInfo();
						}
						if(info != null && info.getComments() != null) {
							contactInfo.setComments(info.getComments());
							txtComments.setText(info.getComments());
						}
					    else
					    	txtComments.setText(contactInfo.getComments() != null? contactInfo.getComments().trim() : "");
					}
				}					
			}
			catch (Exception e) {
				e.printStackTrace();				
			}			 
			
			try {			
				// Each preference only disables its button; nothing here enables it again, so the
				// button's starting state comes from the layout.
				if(!PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "enableScanComments")) {
					btnAddComment.setEnabled(false);
				}
				
				if(!PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "enableQuestionnaires")) {
					btnStartQuestionnaire.setEnabled(false);
				}
				
				if(!PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "enableLeadContent")) {
					btnContent.setEnabled(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	 }
	 
	 /**
	  * Null or whitespace-only text hides the view. Anything else is shown exactly as given,
	  * because only the check trims.
	  */
	 private void setTextViewVisibility(TextView textview, String text) {
		 if(text == null || (text != null && text.trim().equalsIgnoreCase(""))) {
			textview.setVisibility(View.GONE);						
		 }
		 else {
			 textview.setVisibility(View.VISIBLE);
			 textview.setText(text);
		 }
	 }
	 
	 /**
	  * Button handler, also called from onCreate with a null view; the questionnaire fetch runs in
	  * the background and decides which survey screen to open.
	  */
	 public void startQuestionnaire(View v) {
		QuestionnaireFetcher fetchTask = new QuestionnaireFetcher();
		fetchTask.execute();		 
	 }
	 
	 /**
	  * Opens the step-by-step questionnaire screen for this badge and scan. true is passed when an
	  * answer set has been restored into CommonHelper.currentAnswerSet by AnsweredSurveyTask.
	  */
	 private void startQuestionnaire(boolean isIncomplete) {
		 Intent questionnaireIntent = new Intent(this, ScreenQuestionnaireManager.class);
		 questionnaireIntent.putExtra("EXTRA_BCARD_CHIP", contactInfo.getBCardChip());
		 questionnaireIntent.putExtra("EXTRA_IS_INCOMPLETE_QUESTIONNAIRE", isIncomplete);
		 questionnaireIntent.putExtra("EXTRA_SCAN_ID", contactInfo.getScanID());
		 
		 startActivityForResult(questionnaireIntent, 3);
	 }
	 
	 /**
	  * Single-page survey screen, used for display mode 1 without branching; it reads the
	  * questionnaire from QnAManager, set just before this call.
	  */
	 private void openSurveyPage() {
		Intent surveyPageIntent = new Intent(this, ScreenSurveyPage.class);
		surveyPageIntent.putExtra("EXTRA_BADGE_ID", contactInfo.getBCardChip());
		surveyPageIntent.putExtra("EXTRA_SCAN_ID", contactInfo.getScanID());
		startActivityForResult(surveyPageIntent, 3);		
	 }
	 
	 public void addComment(View v) {
		 showDialog(ADD_COMMENT_DIALOG_ID);
	 }
	 
	 /**
	  * Handles both notes-dialog buttons. OK stores the note on the card, the view and the
	  * LeadInfo row, then queues it for upload when the event dates allow. Cancel only removes the
	  * dialog.
	  */
	 DialogInterface.OnClickListener contactCommentDialogClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			 switch (which){
			 case DialogInterface.BUTTON_POSITIVE:
				 AlertDialog alert = (AlertDialog)dialog;
				 EditText editComment = (EditText)((AlertDialog)alert).findViewById(R.id.editDialogField);
				 final String newComment = editComment.getText().toString();
				 				 
				 if(newComment != null) {
					 try {
						// The card and the view change first, so the note is shown even if the
						// database or queue steps below fail.
						contactInfo.setComments(newComment);
						txtComments.setText(newComment);
						
						try {
							//Update the local lead info
							LeadInfo info = CommonHelper.getDBManager(getApplicationContext()).getLeadInfoDao().queryForId(contactInfo.getScanID());
							// The row is written with createOrUpdate, and any failure is caught
							// here so that the queue step still runs.
							info.setComments(newComment);
							CommonHelper.getDBManager(getApplicationContext()).getLeadInfoDao().createOrUpdate(info);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						
						// The current event's ID and activation code are stamped onto the card
						// before it is serialised, so the queued item names the event in use.
						contactInfo.setEventID(CommonHelper.getSelectedEvent().getEventID());
						contactInfo.setActivationCode(CommonHelper.getSelectedEvent().getActivationCode().getActivationCode());
						
						Date startDate = CommonHelper.getSelectedEvent().getStartDate();
						Date endDate = CommonHelper.getSelectedEvent().getEndDate();
						Date now = new Date();
						
						if(startDate != null && endDate != null) {
							// Same two-day window as the photo upload. Outside it the dialog is
							// removed and the switch is left, so the note stays stored locally but
							// is not queued.
							if((now.before(DateUtils.addDays(startDate, -2)) || now.after(DateUtils.addDays(endDate, 2)))
									&& !PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "allowOnlineSubmission")) {
								Toast.makeText(getApplicationContext(), "Submission not allowed outside this event's running dates", Toast.LENGTH_LONG).show();
								removeDialog(ADD_COMMENT_DIALOG_ID);
								break;
							}
						}
						
						String json = GsonUtils.createGson().toJson(contactInfo);
			            // The full card, notes included, is serialised and queued as a comments
			            // item.
			            QueueItem queueItem = new QueueItem(CommonHelper.CompanyID, json, 50, new Date(), null, MyFairQueueManager.BCARD_COMMENTS_TYPE, false);
			            if(isQueueActive())
			            	CommonHelper.queueManager.addToQueue(queueItem);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				 }
				 removeDialog(ADD_COMMENT_DIALOG_ID);
				 break;
			 case DialogInterface.BUTTON_NEGATIVE:
				 removeDialog(ADD_COMMENT_DIALOG_ID);
				 break;
			 }
			 
			 // Cleared so onPause does not press a button on a dialog that has already been
			 // removed.
			 commentDialog = null;
			 
		}
	};
	 
	/**
	 * Captures a new card photo at 1024x768 into the BCardReader folder, which getBitmapFromFile
	 * reads from; the file name comes back under request code 36.
	 */
	public void retakePhoto(View v) {
		Intent takePhotoIntent = new Intent(this, FrontCameraPreview.class);
		takePhotoIntent.putExtra("gr.ralmetix.extra.CameraPreview.width", 1024);
		takePhotoIntent.putExtra("gr.ralmetix.extra.CameraPreview.height", 768);
		takePhotoIntent.putExtra("gr.ralmetix.extra.Application_Folder", "BCardReader");
		takePhotoIntent.putExtra("gr.ralmetix.extra.CameraPrompt", "Line up card correctly in front of camera.");
		startActivityForResult(takePhotoIntent, 36);
	}

	/**
	 * Asks the server for a processed version of this lead by badge chip; the work and its
	 * progress dialog are in ContactUpdater.
	 */
	public void updateContact(View v) {
		ContactUpdater updater = new ContactUpdater();
		updater.execute(contactInfo);
	}
	
	/**
	 * Fetches processed lead data for the badge in the background and, when some is found, copies
	 * it onto contactInfo, refreshes the screen and updates the stored rows.
	 */
	private class ContactUpdater extends AsyncTask<BCardInfo, Void, BCardInfo[]> {
		
		@Override
		protected void onPreExecute() {
			showDialog(UPDATE_CONTACT_DIALOG_ID);
		}
		
		@Override
		protected BCardInfo[] doInBackground(BCardInfo... params) {
			BCardInfo[] processedLeads = null;
			try {
				// Any failure is printed and gives a null result, which onPostExecute reports as
				// no updates found.
				processedLeads = CommonHelper.getCacheManager().getProcessedLeads(CommonHelper.CompanyID, CommonHelper.getSelectedEvent().getEventID(), CommonHelper.getSelectedEvent().getActivationCode().getActivationCode(), params[0].getBCardChip(), 1);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			return processedLeads;
		}
		
		@Override
		protected void onPostExecute(BCardInfo[] result) {
			removeDialog(UPDATE_CONTACT_DIALOG_ID);
			
			// Only the first returned lead is used; its name, company, address, phone, email and
			// URL fields replace the ones on contactInfo.
			if(result != null && result.length > 0) {
				contactInfo.setSalutation(result[0].getSalutation());
				contactInfo.setFirstname(result[0].getFirstname());
				contactInfo.setMiddlename(result[0].getMiddlename());
				contactInfo.setLastname(result[0].getLastname());
				contactInfo.setSuffix(result[0].getSuffix());
				contactInfo.setTitle(result[0].getTitle());
				contactInfo.setCompany(result[0].getCompany());
				contactInfo.setDivision(result[0].getDivision());
				contactInfo.setAddress1(result[0].getAddress1());
				contactInfo.setAddress2(result[0].getAddress2());
				contactInfo.setAddress3(result[0].getAddress3());
				contactInfo.setCity(result[0].getCity());
				contactInfo.setState(result[0].getState());
				contactInfo.setZip(result[0].getZip());
				contactInfo.setCountry(result[0].getCountry());
				contactInfo.setTelCountryCode(result[0].getTelCountryCode());
				contactInfo.setPhone1(result[0].getPhone1());
				contactInfo.setPhone2(result[0].getPhone2());
				contactInfo.setFax(result[0].getFax());
				contactInfo.setEmail(result[0].getEmail());				
				contactInfo.setURL(result[0].getURL());
				contactInfo.setProcessed(true);
				
				detailsLayout.setVisibility(View.VISIBLE);
				setContactInfo();
				
				try {
					try {
						// The stored rows get only the name, title, company and email fields and
						// the processed flag; the other fields change on contactInfo alone.
						// isEdited makes the back result carry the full card.
						List<LeadInfo> list = CommonHelper.getDBManager(getApplicationContext()).getLeadInfoDao().queryBuilder().where().eq("ID", contactInfo.getScanID()).query();						
						for (LeadInfo lead : list) {
							lead.setCompany(contactInfo.getCompany());
							lead.setEmail(contactInfo.getEmail());
							lead.setFirstName(contactInfo.getFirstname());
							lead.setLastName(contactInfo.getLastname());
							lead.setTitle(contactInfo.getTitle());
							lead.setSalutation(contactInfo.getSalutation());
							lead.setProcessed(true);
							CommonHelper.getDBManager(getApplicationContext()).getLeadInfoDao().update(lead);
						}
						isEdited = true;
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}						
				}
				finally {
					
				}
			}
			else {
				Toast.makeText(getApplicationContext(), "No updates found for this lead. Try again later", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Opens the content listing for this lead; no result is expected.
	 */
	public void openContent(View v) {
		Intent contentIntent = new Intent(this, ScreenContentListing.class);
		contentIntent.putExtra("EXTRA_CONTACT_INFO", contactInfo);
		startActivity(contentIntent);
	}
	
	/**
	 * The Done button behaves like Back, so it sets the same result and also starts printing.
	 */
	public void done(View v) {
		onBackPressed();
	}
	
	/**
	 * Decodes a photo from the BCardReader folder on external storage, scales it down when it is
	 * large and rotates it by its EXIF orientation. It returns the rotated bitmap, or null when
	 * the name is empty or nothing decodes.
	 */
	private Bitmap getBitmapFromFile(String fileName) throws Exception {
		BitmapFactory.Options chkOpts;
		InputStream is = null;
		final BitmapFactory.Options opts = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving the memory the
		// preview takes.
		opts.inPurgeable = true;
		opts.inDither = true;
	    opts.inPreferredConfig = Bitmap.Config.RGB_565;
	    
		File sourceFile = null;	   
		
		// A null or empty name skips decoding, originalBMP becomes null, and the method returns
		// null.
		if(fileName != null && !fileName.equalsIgnoreCase("")) {
			try {
				String root = Environment.getExternalStorageDirectory().getAbsolutePath();			
				sourceFile = new File(root + File.separator + "BCardReader" + File.separator + fileName);				
				
				//First query photo info to determine scale
				chkOpts = new BitmapFactory.Options();
				// The first pass reads only the image size. A 1024x768 photo is larger than
				// 640x480 on both sides and is decoded at 512x384. An 800x400 photo is not taller
				// than 480, so it is decoded at full size.
				chkOpts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(sourceFile.getAbsolutePath(), chkOpts);
				
				if(chkOpts.outWidth > PHOTO_WIDTH && chkOpts.outHeight > PHOTO_HEIGHT)
					opts.inSampleSize = 2;
				else
					opts.inSampleSize = 1;
				
				is = new FileInputStream(sourceFile);
			}
			catch (FileNotFoundException e) {		
				e.printStackTrace();
			}
			
			originalBMP = BitmapFactory.decodeStream(is, null, opts);					
		}
		else {
			originalBMP = null;
		}
		
		//Get Exif orientation from the file
		int exifOrientationFlag = 1;
		if(sourceFile != null) {
			ExifInterface exif;
			try {
				exif = new ExifInterface(sourceFile.getAbsolutePath());
				String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
				exifOrientationFlag = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				System.out.println(exifOrientation);			
			}
			catch (Exception e) {			
				e.printStackTrace();
			}				
		}
		
		if(originalBMP != null) {
			int w = originalBMP.getWidth();
			int h = originalBMP.getHeight();
			
			Matrix mtx = new Matrix();
			// Only the 90, 180 and 270 degree values rotate the image; mirrored or other EXIF
			// values keep it as stored.
			switch (exifOrientationFlag) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					mtx.postRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					mtx.postRotate(270);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					mtx.postRotate(180);
					break;
				default:
					mtx.postRotate(0);
					break;
			}
									
			// The rotated copy is made with filtering and stored in rotatedBMP, replacing the
			// bitmap from any earlier call.
			rotatedBMP = Bitmap.createBitmap(originalBMP, 0, 0, w, h, mtx, true);
		}
		
		if(is != null) {
			try {
				is.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return originalBMP != null ? rotatedBMP : null;
	}
	
	/**
	 * Recycles both bitmaps, detaches the preview drawable and all views, and nulls the fields
	 * before asking for garbage collection. Each step has its own catch, so one failure does not
	 * stop the rest.
	 */
	@Override
	protected void onDestroy() {		
		try {
			if(originalBMP != null) {
				originalBMP.recycle();
				originalBMP = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if(rotatedBMP != null) {
				rotatedBMP.recycle();
				rotatedBMP = null;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if(imgPreview != null && imgPreview.getDrawable() != null) {
				imgPreview.getDrawable().setCallback(null);
				imgPreview.setImageDrawable(null);
				imgPreview = null;
			}
			contactInfo = null;
			newLeadInfo = null;
			tagInfo = null;
			txtContactFullname = null;
			txtContactCompany = null;
			txtContactDivision = null;
			txtContactTitle = null;
			txtContactAddress1 = null;
			txtContactAddress2 = null;
			txtContactAddress3 = null;
			txtContactCity = null;
			txtContactState = null;
			txtContactZip = null;
			txtContactCountry = null;
			txtContactPhone1 = null;
			txtContactPhone2 = null;
			txtContactFax = null;
			txtContactEmail = null;
			txtContactUrl = null;
			txtComments = null;
			txtContactBadgeID = null;			
			
			if(photoLayout != null) {
				photoLayout.removeAllViews();
				photoLayout = null;
			}
			detailsLayout = null;
			
			if(rootView != null) {
				rootView.removeAllViews();
				rootView = null;
			}			
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		finally {
			System.gc();
		}		
		super.onDestroy();
	}
	
	/**
	 * Fetches the selected event's questionnaires in the background while showing a progress
	 * dialog. The fromCacheOnly preference decides whether only cached data is used. One result
	 * opens directly, several open the chooser dialog, and none shows a toast.
	 */
	private class QuestionnaireFetcher extends AsyncTask<Void, Void, Questionnaire[]> {

		@Override
		protected void onPreExecute() {
			showDialog(GET_QUESTIONNAIRES_PROGRESS_DIALOG_ID);
			super.onPreExecute();
		}
		
		@Override
		protected Questionnaire[] doInBackground(Void... params) {			
			Questionnaire[] questionnaires = null;
			try {
				questionnaires = QnAManager.GetEventQuestionnaires(
																CommonHelper.getSelectedEvent().getEventID(), 
																CommonHelper.getSelectedEvent().getActivationCode().getActivationCode(),
																null,
																PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "fromCacheOnly")
				);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			return questionnaires;
		}
		
		@Override
		protected void onPostExecute(Questionnaire[] result) {
			removeDialog(GET_QUESTIONNAIRES_PROGRESS_DIALOG_ID);
			
			if(result != null && result.length > 0) {
				// With a single questionnaire the chooser is skipped, and the same rule as the
				// chooser is applied: reopen the newest sent answer set for this scan, or start
				// the questionnaire fresh.
				if(result.length == 1) {	
					try {
						try {
							AnswerSetInfo lastAnswerSet = CommonHelper.getDBManager(getApplicationContext()).getAnswerSetDao().queryForFirst(
									CommonHelper.getDBManager(getApplicationContext()).getAnswerSetDao().queryBuilder()
									.orderBy("DateCreated", false)
									.where()
									.eq("ScanID", contactInfo.getScanID())
									.and()
									.eq("QuestionnaireID", result[0].getID())
									.and()
									.eq("HasBeenSent", true)
									.prepare());
							
							if(lastAnswerSet != null) {
								openLastAnswered(lastAnswerSet.getAnswerSetID());
							}
							else {
								QnAManager.setCurrentQuestionnaire(result[0]);
								QnAManager.InitiallyFetchedQuestionnaire = new Vector<QuestionnaireItem>(Arrays.asList(result[0].getQuestionnaireItems()));
								
								if(result[0].getDisplayMode() != null && result[0].getDisplayMode().intValue() == 1 
										&& !Boolean.TRUE.equals(result[0].getHasBranching())) {
									openSurveyPage();
								}
								else {
									startQuestionnaire(false);
								}
							}
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}	
					finally {
					}
				}
				else {
					// Several questionnaires go to the chooser through a Bundle, because
					// onCreateDialog gets them from its args.
					Bundle args = new Bundle();
					args.putParcelableArray("EXTRA_QUESTIONNAIRES", result);
					showDialog(SELECT_QUESTIONNAIRE_DIALOG_ID, args);
				}
			}
			else {
				Toast.makeText(ScreenContactInformation.this, getString(R.string.NO_QUESTIONNAIRES_RETRIEVED), Toast.LENGTH_LONG).show();
			}
		}		
	}
	
	/**
	 * Reopens one answer set, but only if it belongs to this scan. When it does not match, or the
	 * query fails, nothing happens and no message is shown.
	 */
	public void openLastAnswered(UUID answerSetID) {
		try {
			 try {
				AnswerSetInfo lastAnswerSet = CommonHelper.getDBManager(getApplicationContext()).getAnswerSetDao().queryForFirst(
						CommonHelper.getDBManager(getApplicationContext()).getAnswerSetDao().queryBuilder()
						.orderBy("DateCreated", false)
						.where()
						.eq("ScanID", contactInfo.getScanID())
						.and()
						.eq("AnswerSetID", answerSetID)
						.prepare());
				
				if(lastAnswerSet != null) {
					AnsweredSurveyTask questionnaireRestarter = new AnsweredSurveyTask();
					questionnaireRestarter.execute(lastAnswerSet);
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		finally {
			
		}
	}
	
	/**
	 * Rebuilds a saved survey so it can be edited. Each question's stored item JSON is parsed, and
	 * its stored answer, or for photo questions the photo files, is attached. The result is put
	 * into QnAManager and CommonHelper.currentAnswerSet before the questionnaire screen opens in
	 * incomplete mode.
	 */
	private class AnsweredSurveyTask extends AsyncTask<AnswerSetInfo, Void, Boolean> {
		
		@Override
		protected void onPreExecute() {
			showDialog(GET_QUESTIONNAIRES_PROGRESS_DIALOG_ID);
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(AnswerSetInfo... params) {
			boolean result = false;
			
			try {
				if(params[0] != null) {					
					// A questionnaire with no questions gives false, and onPostExecute then shows
					// the "unable to load" toast.
					if(params[0].getQuestionnaire().getQuestionnaireQuestions().size() > 0) {
						Vector<QuestionnaireItem> questions = new Vector<QuestionnaireItem>();
						for (QuestionnaireQuestion qq : params[0].getQuestionnaire().getQuestionnaireQuestions()) {
							
							// Items are stored as JSON per question; the position comes from the
							// linking row, so the restored order matches the questionnaire.
							QuestionnaireItem qItem = GsonUtils.createGson().fromJson(qq.getQuestionnaireItem().getQuestionnaireItemContent(), QuestionnaireItem.class);
							qItem.setPosition(qq.getPosition());
									
							List<DBQuestionnaireAnswer> answer =  CommonHelper.getDBManager(getApplicationContext()).getDbQuestionnaireAnswerDao().queryBuilder()
									.where()
									.eq("QuestionnaireQuestionID", qq.getQuestionnaireQuestionID())
									.and()
									.eq("AnswerSetID", params[0].getAnswerSetID()).query();
							
							if(answer != null && answer.size() > 0) {
								// When several answers exist for a question in this answer set,
								// only the first one returned is used.
								QuestionnaireAnswer qAnswer = GsonUtils.createGson().fromJson(answer.get(0).getQuestionnaireAnswerContent(), QuestionnaireAnswer.class);
								qItem.setAnswerOfQuestion(qAnswer);		
							}
							else {		
								try {
									// 0: question item, 110: photo question
									if(qItem instanceof Question || qItem.getType() == 0) {
										// For a photo question with no stored answer, an answer is
										// built from its photo rows. The numeric value counts
										// every row, while the list keeps only non-blank
										// filenames, so three rows with one blank name give a
										// count of 3 and two names.
										if(((Question)qItem).getQuestionTypeID() == 110) {
											List<PhotoAnswer> photoAnswers = CommonHelper.getDBManager(getApplicationContext()).getPhotoAnswerDao().queryBuilder()
													.where().eq("AnswerSetID", params[0].getAnswerSetID())
													.and()
													.eq("QuestionID", qItem.getID()).query();
											
											if(photoAnswers != null && photoAnswers.size() > 0) {
												Answer newAnswer = new Answer();
												newAnswer.setAnswerSet(params[0]);
												newAnswer.setNumericValue((double) photoAnswers.size());
												newAnswer.setQuestionID(qItem.getID());
												newAnswer.setPhotoFileNames(new Vector<String>());
												for (PhotoAnswer tempAns : photoAnswers) {
													if(tempAns.getFileName() != null && !tempAns.getFileName().equalsIgnoreCase("")) {
														newAnswer.getPhotoFileNames().add(tempAns.getFileName());
													}
												}
												qItem.setAnswerOfQuestion(newAnswer);
											}
										}
									}
								}
								catch (Exception ex) {
									ex.printStackTrace();
								}
							}		
							
							questions.add(qItem);
						}	
						
						// Shared questionnaire state is replaced only when at least one question
						// was rebuilt; otherwise it is left untouched.
						if(questions.size() > 0) {
							QnAManager.InitiallyFetchedQuestionnaire = questions;
							QnAManager.setCurrentQuestionnaire(params[0].getQuestionnaire());
							CommonHelper.currentAnswerSet = params[0];			
							result = true;						
						}
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(
				Boolean result) {
			removeDialog(GET_QUESTIONNAIRES_PROGRESS_DIALOG_ID);
			
			if(result)
				startQuestionnaire(true);
			else
				Toast.makeText(ScreenContactInformation.this, "Unable to load the last answered survey.", Toast.LENGTH_LONG).show();
		}	
	}
	
	/**
	 * Stores a card as a lead and queues it for upload. It fills a missing chip and event ID, then
	 * either updates existing rows or creates a LeadInfo, and always writes a backup. The upload
	 * is queued only when the scan date falls inside the event window. It returns false only for a
	 * date outside that window, and onPostExecute turns that into a toast.
	 */
	private class BCardInfoSaveTask extends AsyncTask<BCardInfo, Void, Boolean> {

		@Override
		protected Boolean doInBackground(BCardInfo... params) {
			boolean result = false;
			
			try {
				if(params[0] != null) {
					BCardInfo info = params[0];
									
					// A blank chip gets a random UUID and a blank event ID gets the selected
					// event's, so the stored row and the queued item always have both.
					if(info.getBCardChip() == null || StringUtils.isBlank(info.getBCardChip()) || StringUtils.isBlank(info.getBCardChip().trim())) {
						info.setBCardChip(UUID.randomUUID().toString());
					}
					
					if(info.getEventID() == null || StringUtils.isBlank(info.getEventID()) || StringUtils.isBlank(info.getEventID().trim())) {
						String eventID = CommonHelper.getSelectedEvent().getEventID();
						info.setEventID(eventID);
					}
					
					// An edited lead updates the stored rows with this scan ID. Otherwise, and for a
					// copy of the lead, a new LeadInfo is created, reusing the card's scan ID when it
					// has one so that it keys the same rows.
					if(isEdited && info == contactInfo) {
						// Every row keyed by the scan ID gets the edited fields and the full card;
						// with no matching rows, nothing is written on this path.
						List<LeadInfo> list = CommonHelper.getDBManager(getApplicationContext()).getLeadInfoDao().queryBuilder().where().eq("ID", info.getScanID()).query();
						for (LeadInfo lead : list) {
							lead.setCompany(info.getCompany());
							lead.setEmail(info.getEmail());
							lead.setFirstName(info.getFirstname());
							lead.setLastName(info.getLastname());
							lead.setTitle(info.getTitle());
							lead.setSalutation(info.getSalutation());
							lead.setPhotoFilename(info.getPhotoFilename());		
							lead.setBCardInfo(info);
							CommonHelper.getDBManager(getApplicationContext()).getLeadInfoDao().update(lead);
							// newLeadInfo is pointed at the updated row with the same ID, so the
							// back result and the scan broadcast carry the edited data.
							if(newLeadInfo != null && lead.getID().equals(newLeadInfo.getID())) newLeadInfo = lead;
						}
						
						if(newLeadInfo != null && info.getScanID() == null) 
							info.setScanID(newLeadInfo.getID());
					}
					else {
						// A new row always replaces newLeadInfo, including for a copy, so the back
						// result describes the lead saved last.
						newLeadInfo = new LeadInfo();
						newLeadInfo.setBCardChip(info.getBCardChip());
						newLeadInfo.setCompany(info.getCompany());
						newLeadInfo.setEmail(info.getEmail());
						newLeadInfo.setFirstName(info.getFirstname());
						UUID scanID = UUID.randomUUID();
						if(info.getScanID() != null) {
							scanID = info.getScanID();
						}
						newLeadInfo.setID(scanID);
						info.setScanID(scanID);
						
						// A scan ID made up here is also given to contactInfo when it had none, so
						// later queries for this screen find the new row.
						if(contactInfo != null && contactInfo.getScanID() == null)
							contactInfo.setScanID(scanID);
						
						newLeadInfo.setLastName(info.getLastname());
						newLeadInfo.setScanDate(info.getScanDate());
						newLeadInfo.setTitle(info.getTitle());
						newLeadInfo.setSalutation(info.getSalutation());
						newLeadInfo.setEvent(CommonHelper.getSelectedEvent());
						newLeadInfo.setPhotoFilename(info.getPhotoFilename());
						newLeadInfo.setLeadType(0);
						newLeadInfo.setBCardInfo(info);
						
						// The lead type defaults to 0 and comes from the intent when given;
						// FiraLeadRetriever opens its screens with type 5.
						if(getIntent().hasExtra(EXTRA_LEAD_TYPE)) {
							newLeadInfo.setLeadType(getIntent().getIntExtra(EXTRA_LEAD_TYPE, 0));
						}
						
						CommonHelper.getDBManager(getApplicationContext()).getLeadInfoDao().create(newLeadInfo);	
					}
					
					Date startDate = CommonHelper.getSelectedEvent().getStartDate();
					Date endDate = CommonHelper.getSelectedEvent().getEndDate();
					
					// The backup is written before the date check, so a scan that is too early or
					// too late is still backed up and stored locally.
					CommonHelper.backupLeadScan(getApplicationContext(), info);							
					
					if(startDate != null && endDate != null) {
						// The check uses the card's scan date, not the current time, with the same
						// two-day margin as the photo and notes uploads; allowOnlineSubmission
						// lifts it.
						if((info.getScanDate().before(DateUtils.addDays(startDate, -2)) || info.getScanDate().after(DateUtils.addDays(endDate, 2)))
								&& !PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "allowOnlineSubmission")) {
							return false;
						}
					}
					
					ScanInfo scanInfo = new ScanInfo();
					scanInfo.setBCard(info);
					scanInfo.setTagDetails(tagInfo);
					scanInfo.setEvent(CommonHelper.getSelectedEvent());
					scanInfo.setDeviceName(CommonHelper.getSelectedEvent().getActivationCode().getDeviceName());
					// The queued ScanInfo bundles the card, tag details, event, device name and
					// lead type.
					scanInfo.setLeadType(getIntent().getIntExtra(EXTRA_LEAD_TYPE, 0));
					String json = GsonUtils.createGson().toJson(scanInfo);
		            QueueItem queueItem = new QueueItem(CommonHelper.CompanyID, json, 51, new Date(), null, MyFairQueueManager.CARD_SCAN_INFO_TYPE, false);
		            if(isQueueActive())
		            	CommonHelper.queueManager.addToQueue(queueItem);
		            result = true;
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
				// An exception also returns true, so the user sees no toast and the error is only
				// printed.
				result = true;
			}
			finally {
				
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(!result)
				Toast.makeText(getApplicationContext(), "Submissions are not allowed beyond this event's running period.", Toast.LENGTH_LONG).show();
			super.onPostExecute(result);
		}
	}	
	
	/**
	 * Looks a virtual FIRA card up online. The result is one of three values: the card from the
	 * server, the RequestException that was raised, or, when the network fails, the scanned card
	 * itself with hasNetwork set to false.
	 */
	private class FiraLeadRetriever extends AsyncTask<BCardInfo, Void, Object> {

		/**
		 * Set to false by an IOException; onPostExecute then queues a lead request for this badge.
		 */
		private boolean hasNetwork = true;
		
		@Override
		protected void onPreExecute() {
			showDialog(LEAD_RETRIEVAL_DIALOG_ID);
			super.onPreExecute();
		}
		
		@Override
		protected Object doInBackground(BCardInfo... params) {
			Object response = null;
			try {
				if(params != null)
					if(params.length > 0)
						response = CommonHelper.getCacheManager().getFIRALead(CommonHelper.CompanyID, CommonHelper.getSelectedEvent().getEventID(), CommonHelper.getSelectedEvent().getActivationCode().getActivationCode(), params[0].getBCardChip(), params[0].getEmail());
			}
			catch (ExceptionHandling.RequestException e) {
				e.printStackTrace();
				response = e;
			}
			catch (IOException ioex) {
				ioex.printStackTrace();
				hasNetwork = false;
				// On a network failure the card read from the tag is returned, so it is still
				// shown and saved.
				response = params[0];
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			removeDialog(LEAD_RETRIEVAL_DIALOG_ID);
			
			try {
				String message = null;
				
				if(result != null) {
					// Any returned card is opened as a new lead of type 5 with the current time as
					// scan date, using request code 5 so its result comes back through
					// onActivityResult.
					if(result instanceof BCardInfo) {
						((BCardInfo)result).setScanDate(new Date());
						((BCardInfo)result).setProcessed(true);
						
						Intent bcardIntent = new Intent(ScreenContactInformation.this, ScreenContactInformation.class);
 						bcardIntent.putExtra(ScreenContactInformation.EXTRA_SCANNED_BCARD_INFO, (BCardInfo)result);
 						bcardIntent.putExtra(ScreenContactInformation.EXTRA_LEAD_TYPE, 5);
 		        		ScreenContactInformation.this.startActivityForResult(bcardIntent, 5);
 		        		
 		        		// Offline, the badge, email, event and scan date are passed to
 		        		// LeadRequestSubmitter so the details can be requested later.
 		        		if(!hasNetwork) {
 		        			FiraDetailsInfo details = new FiraDetailsInfo();
 		        			details.setActivationCode(CommonHelper.getSelectedEvent().getActivationCode().getActivationCode());
 		        			details.setBadgeCode(((BCardInfo)result).getBCardChip());
 		        			details.setEventID(CommonHelper.getSelectedEvent().getEventID());
 		        			details.setEmail(((BCardInfo)result).getEmail());
 		        			details.setScanDate(((BCardInfo)result).getScanDate());
 		        			LeadRequestSubmitter submitter = new LeadRequestSubmitter();
 		        			submitter.execute(details);
 		        		}
					}
					else if(result instanceof ExceptionHandling.RequestException) {
						// Error code 2 is reported as a lead with no contact details; every other
						// code as a remote service error.
						if(((ExceptionHandling.RequestException)result).getErrorCode() == 2) {
							message = "No contact details found for this lead";
						}
						else {
							message = "Error in remote service";
						}
					}
					else {
						message = "Unknown error. Please try again later.";
					}
				}
				else {
					message = "Unable to retrieve any data. Please try again later.";
				}
				
				if(message != null) {
					Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Prints a lead on a separate thread when printing is on and printMode is 20. A screen opened
	 * only to view an unsaved lead prints nothing. With a connected printer, the newest sent
	 * answer set for the scan is printed with the card.
	 */
	private void checkModeAndPrint(final BCardInfo info) {
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					try {
						// EXTRA_LEAD_SAVED defaults to false here, so a view screen prints only
						// when the intent marks the lead as saved.
						if(getIntent().getBooleanExtra(EXTRA_VIEW_SCANNED, false)) {
							if(!getIntent().getBooleanExtra(EXTRA_LEAD_SAVED, false)) {
				    			return;
				    		}
				    	}
						
						if(PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "enablePrinting")) {
							if(Integer.parseInt(PreferenceHelper.getPreferenceStringValue(getApplicationContext(), "printMode")) == 20){
								if(CommonHelper.getConnectedPrinter() != null) {
									
									AnswerSetInfo lastAnswerSet = CommonHelper.getDBManager(getApplicationContext()).getAnswerSetDao().queryForFirst(
											CommonHelper.getDBManager(getApplicationContext()).getAnswerSetDao().queryBuilder()
											.orderBy("DateCreated", false)
											.where()
											.eq("ScanID", info.getScanID())
											.and()
											.eq("HasBeenSent", true)
											.prepare());
									
									// Without a sent answer set, the title is empty and the ID
									// null, so PrinterTask prints the card alone.
									PrinterTask printTask = new PrinterTask(info, lastAnswerSet != null? lastAnswerSet.getQuestionnaire().getTitle() : "");
									printTask.execute(lastAnswerSet != null? lastAnswerSet.getAnswerSetID() : null);
								}
							}
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				finally {
					
				}
			}
		});
		t.start();
	}
	
	/*Contact Helpers*/
	public static boolean ContactExists(BCardInfo bCard, Context context) {
		// Checks the device contacts for an exact match on "first last" as the display name; any
		// matching row makes it return true.
		boolean retval = false;
		String[] contactNameColumn = {ContactsContract.Contacts.DISPLAY_NAME};
		String displayName = bCard.getFirstname() + " " + bCard.getLastname();
		Cursor checkContactInDatabase = context.getContentResolver().query(
				ContactsContract.Contacts.CONTENT_URI, contactNameColumn, ContactsContract.Contacts.DISPLAY_NAME + "=?", new String[] { displayName }, null);

		if (checkContactInDatabase.moveToFirst() && checkContactInDatabase.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME) != -1) {
		   retval = true;
		}
		checkContactInDatabase.close();
		return retval;
	}



	/**
	 * The raw contact is created on the first device account, or as a local contact when there is
	 * none. Every data row refers back to
	 * operation 0 for its raw contact ID, so the first insert must stay first.
	 */
	public static void AddContact(BCardInfo bCard, Context context) throws Exception {
		// Phone, work mobile and fax rows are added only for non-blank numbers, with the country
		// code put in front without a separator, so code "+30" and phone "210" give "+30210".
		// Email, note, organisation and address rows are always added, even when their values are
		// null.
		Account[] list = AccountManager.get(context).getAccounts();
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation
		    	.newInsert(ContactsContract.RawContacts.CONTENT_URI)
		    	.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE,
		    		list.length > 0 ? list[0].type : null)
		    	.withValue(ContactsContract.RawContacts.ACCOUNT_NAME,
		    		list.length > 0 ? list[0].name : null)
		            .build());


		ops.add(ContentProviderOperation
		    	.newInsert(ContactsContract.Data.CONTENT_URI)
		    	.withValueBackReference(
		    		ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
		    	.withValue(ContactsContract.Data.MIMETYPE,
		    		ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
		    	.withValue(
		        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
		    bCard.getFirstname() + " " + bCard.getLastname())
		    	.withValue(
		        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
		    bCard.getFirstname())
		    	.withValue(
		        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
		    bCard.getLastname())
		    	.withValue(
		        ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME,
		    bCard.getMiddlename())
		    	.withValue(
		    	ContactsContract.CommonDataKinds.StructuredName.PREFIX,
		    bCard.getSalutation())
		    	.withValue(
		    	ContactsContract.CommonDataKinds.StructuredName.SUFFIX,
		    bCard.getSuffix()).build());

		if(!StringUtils.isBlank(bCard.getPhone2())){
			ops.add(ContentProviderOperation
					.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(
						ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
						 StringUtils.defaultString(bCard.getTelCountryCode()) + bCard.getPhone2())
					.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE).build());	
		}

		if(!StringUtils.isBlank(bCard.getPhone1())){
			ops.add(ContentProviderOperation
					 .newInsert(ContactsContract.Data.CONTENT_URI)
					 .withValueBackReference(
						  ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					 .withValue(ContactsContract.Data.MIMETYPE,
						  ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					 .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
						  StringUtils.defaultString(bCard.getTelCountryCode()) + bCard.getPhone1())
					 .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						  ContactsContract.CommonDataKinds.Phone.TYPE_WORK).build());
		}


		if(!StringUtils.isBlank(bCard.getFax())){
			ops.add(ContentProviderOperation
					 .newInsert(ContactsContract.Data.CONTENT_URI)
					 .withValueBackReference(
						  ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
					 .withValue(ContactsContract.Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
					 .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
						  StringUtils.defaultString(bCard.getTelCountryCode()) + bCard.getFax())
					 .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						  ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK).build());
		}

		ops.add(ContentProviderOperation
		    .newInsert(ContactsContract.Data.CONTENT_URI)
		    .withValueBackReference(
		    ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
		    .withValue(ContactsContract.Data.MIMETYPE,
		    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
		    .withValue(ContactsContract.CommonDataKinds.Email.DATA, bCard.getEmail())
		    .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
			ContactsContract.CommonDataKinds.Email.TYPE_WORK).build());

		ops.add(ContentProviderOperation
		    .newInsert(ContactsContract.Data.CONTENT_URI)
		    .withValueBackReference(
		    ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
		    .withValue(ContactsContract.Data.MIMETYPE,
		    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
		    .withValue(ContactsContract.CommonDataKinds.Note.NOTE,
			bCard.getComments()).build());


		ops.add(ContentProviderOperation
		    .newInsert(ContactsContract.Data.CONTENT_URI)
		    .withValueBackReference(
		    ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
		    .withValue(ContactsContract.Data.MIMETYPE,
		    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
		    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,
			bCard.getCompany())
		    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE,
			bCard.getTitle()).build());

		ops.add(ContentProviderOperation
		    .newInsert(ContactsContract.Data.CONTENT_URI)
		    .withValueBackReference(
		    ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0)
		    .withValue(ContactsContract.Data.MIMETYPE,
		    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
		    .withValue(
		        ContactsContract.CommonDataKinds.StructuredPostal.STREET,
		    bCard.getAddress1())
		    .withValue(
		        ContactsContract.CommonDataKinds.StructuredPostal.CITY,
		    bCard.getCity())
		    .withValue(
		        ContactsContract.CommonDataKinds.StructuredPostal.REGION,
		    bCard.getState())
		    .withValue(
		        ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
		    bCard.getZip())
		    .withValue(
		        ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
		    bCard.getCountry())
		    .withValue(
		    ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
		    ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK).build());
		try {
			// A failed batch is printed and rethrown, so the caller sees the failure and does not
			// report success.
			context.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	
}
