package ralmetix.MyFair.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import ralmetix.AndroidHelper.DisplayablesHelper;
import ralmetix.AndroidHelper.lang.TimeDuration;
import ralmetix.AndroidHelper.preferences.PreferenceHelper;
import ralmetix.AndroidHelper.queue.QueueItem;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.GlobalVariables;
import ralmetix.MyFair.R;
import ralmetix.MyFair.db.MyFairQueueManager;
import ralmetix.MyFair.db.MyFairQueueMonitor;
import ralmetix.MyFair.model.Answer;
import ralmetix.MyFair.model.BranchRule;
import ralmetix.MyFair.model.DBQuestionnaireAnswer;
import ralmetix.MyFair.model.Info;
import ralmetix.MyFair.model.PhotoAnswer;
import ralmetix.MyFair.model.Question;
import ralmetix.MyFair.model.QuestionInfo;
import ralmetix.MyFair.model.QuestionnaireAnswer;
import ralmetix.MyFair.model.QuestionnaireAnswers;
import ralmetix.MyFair.model.QuestionnaireItem;
import ralmetix.MyFair.model.QuestionnaireMapItem;
import ralmetix.MyFair.model.QuestionnaireQuestion;
import ralmetix.MyFair.model.Section;
import ralmetix.MyFair.model.SkippedQuestion;
import ralmetix.MyFair.webservice.GsonUtils;
import ralmetix.Questionnaires.QnAManager;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Drives a questionnaire by launching one screen per item and reacting to its result. Progress,
 * breadcrumbs and answers are held in static QnAManager and CommonHelper fields rather than in
 * this activity.
 */
public class ScreenQuestionnaireManager extends Activity {

	public static final String EXTRA_BCARD_CHIP = "EXTRA_BCARD_CHIP";
	public static final String EXTRA_IS_INCOMPLETE_QUESTIONNAIRE = "EXTRA_IS_INCOMPLETE_QUESTIONNAIRE";
	public static final String EXTRA_LOCATION_ID = "EXTRA_LOCATION_ID";
	public static final String EXTRA_COMPLEMENTARY_QUESTIONNAIRE_LOCATION_TYPE_ID = "EXTRA_CQ_LOC_TYPE_ID";
	public static final String EXTRA_LOCATION_TYPE_ID = "EXTRA_LOCATION_TYPE_ID";
	public static final String EXTRA_QUESTIONID_EDIT = "EXTRA_QUESTIONID_EDIT";
	public static final String EXTRA_TAGCODE = "EXTRA_TAGCODE";
	public static final String EXTRA_SCAN_ID = "EXTRA_SCAN_ID";

	public static final String EXTRA_SECTION = "EXTRA_SECTION";
	public static final String EXTRA_QUESTION_INFO = "EXTRA_QUESTION_INFO";
	public static final String EXTRA_ROUTE_ID = "EXTRA_ROUTE_ID";

	public static final int REQUEST_SHOW_QUESTION = 1;
	public static final int REQUEST_SUBMIT_ANSWERS = 2;
	public static final int REQUEST_START_QUESTIONNAIRE = 3;

	private boolean isIncomplete;
	private String bCardChip;
	private UUID scanID;
	private QuestionnaireItem currentQuestion;
	/**
	 * Zero-based index of currentQuestion in QnAManager.InitiallyFetchedQuestionnaire.
	 */
	private int currentItemPosition = 0;
	/**
	 * These codes must differ from RESULT_OK, RESULT_CANCELED and the literals 1 and 88 that
	 * onActivityResult also handles.
	 */
	public static final int RESULT_CODE_SUMMARY_EDIT = 11;
	public static final int RESULT_CODE_CANCEL_SUM_EDIT = 12;
	public static final int RESULT_CODE_FINISH_QUESTIONNAIRE = 34;
	public static final int RESULT_CODE_NO_QUESTIONNAIRE = 33;

	/**
	 * The breadcrumb list maps each visited position to the position taken after it, with -1
	 * meaning the end. Edit mode writes to the separate edited list, so the original path stays as
	 * it is until setEditedQuestionnaire adopts the edited one. Any exception is printed and the
	 * list is left as far as it got.
	 */
	private void setQuestionnaireBreadcrumb(boolean isEdit, int newIndex) {
		try {
			HashMap<Integer, Integer> bcl;
			if (isEdit)
				bcl = QnAManager.getEditedBreadcrumbList();
			else
				bcl = QnAManager.getBreadcrumbList();
			if (bcl.get(currentItemPosition) == null) // Branch forward.
				bcl.put(currentItemPosition, newIndex);
			else if (bcl.get(currentItemPosition) != newIndex) {
				// The branch changed: drop the chain of the old branch.
				int initialIndex = bcl.get(currentItemPosition);
				bcl.put(currentItemPosition, newIndex);
				// Walks the old chain from its first target and removes each link until a position
				// has no entry or the end marker -1 is reached. With {0→3, 3→5, 5→-1}, choosing 4
				// at position 0 leaves {0→4}.
				while (initialIndex != -1) {
					Integer fIndex = bcl.get(initialIndex);
					if (fIndex == null)
						break;
					bcl.remove(initialIndex);
					initialIndex = fIndex;
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// has branching
	private int getNextQuestion(QuestionnaireAnswer givenAnswer, QuestionnaireItem currentQuestion, int currentPosition) {
		// Returns the zero-based position to show after the given answer, or -1 to end the
		// questionnaire. Rules are tried in array order and the first one that applies wins.
		// Branch target types 0 and 1 jump to getNextIndexNumber, 2 moves to the next position and
		// 3 ends. If an exception is thrown, the current position is returned unchanged. An
		// answered question whose type has no case below also keeps the current position.
		int nextPosition = currentPosition;
		try {
			if (currentQuestion instanceof Question) {
				Question tempQuestion = (Question) currentQuestion;
				Answer tempAnswer = (Answer) givenAnswer;

				if (null != tempQuestion.getBranchRules() && tempQuestion.getBranchRules().length > 0) {
					// If no answer has been given, we should take the action
					// of a first matching "is empty" rule.
					if (null == tempAnswer) {
						// An unanswered question takes the action of the first rule with operator
						// 1. If no rule has that operator, the next position follows.
						for (BranchRule rule : tempQuestion.getBranchRules()) {
							// The FIRST found operator of type "empty"
							// will be considered.
							if (rule.getOperatorID() == 1) {
								switch (rule.getBranchTargetTypeID()) {
								case 0:
								case 1:
									nextPosition = rule.getNextIndexNumber();
									break;
								case 2:
									nextPosition = currentPosition + 1;
									break;
								case 3:
									nextPosition = -1;
									break;
								}
								return nextPosition;
							}
						}
						// no matches found
						nextPosition = currentPosition + 1;

					} else {

						switch (tempQuestion.getQuestionTypeID()) {
						case 10:
							// Blank or whitespace-only text applies no rule. Operators 2 and 3
							// compare ignoring case, while 12, 13 and 14 use case-sensitive
							// contains, startsWith and endsWith. Rules without a text value are
							// passed over.
							if (tempAnswer.getTextValue() != null && !tempAnswer.getTextValue().trim().equalsIgnoreCase("")) {
								for (BranchRule rule : tempQuestion.getBranchRules()) {
									// The first branch rule that is applicable
									// wins.
									// The case order is important!
									if (null != rule.getAnswerValueText())
										switch (rule.getOperatorID()) {
										case 0:
											return determineTargetIndex(rule, currentPosition);
										case 2:
											if (tempAnswer.getTextValue().equalsIgnoreCase(rule.getAnswerValueText()))
												return determineTargetIndex(rule, currentPosition);
											break;
										case 3:
											if (!tempAnswer.getTextValue().equalsIgnoreCase(rule.getAnswerValueText()))
												return determineTargetIndex(rule, currentPosition);
											break;
										case 12:
											if (tempAnswer.getTextValue().contains(rule.getAnswerValueText()))
												return determineTargetIndex(rule, currentPosition);
											break;
										case 13:
											if (tempAnswer.getTextValue().startsWith(rule.getAnswerValueText()))
												return determineTargetIndex(rule, currentPosition);
											break;
										case 14:
											if (tempAnswer.getTextValue().endsWith(rule.getAnswerValueText()))
												return determineTargetIndex(rule, currentPosition);
											break;
										}
								}
							}
							// No matches found.
							nextPosition = currentPosition + 1;
							break;

						case 30:
						case 120:
							// Only a single selected option is tested; no selection or several
							// selections go to the next position. An operator-2 rule whose option
							// matches but whose target type is 2 does not return, so later rules
							// are still tried.
							if (tempAnswer.getOptionalAnswersIDs() != null && tempAnswer.getOptionalAnswersIDs().length == 1) {
								for (BranchRule rule : tempQuestion.getBranchRules()) {
									// The first branch rule that is applicable
									// wins.
									// The case order is important!
									if (rule.getOperatorID() == 2) {
										if (rule.getOptionalAnswerID().toString().equalsIgnoreCase(tempAnswer.getOptionalAnswersIDs()[0].toString())) {
											if (rule.getBranchTargetTypeID() == 0 || rule.getBranchTargetTypeID() == 1)
												return rule.getNextIndexNumber();
											else if (rule.getBranchTargetTypeID() == 3)
												return -1;
										}
									} else if (rule.getOperatorID() == 0) // "any answer" rule
											return determineTargetIndex(rule, currentPosition);
								}
							}
							// no matches found
							nextPosition = currentPosition + 1;
							break;

						case 50:
							// Rules without a minimum date are passed over. Operators 2, 3, 6 and
							// 7 compare by calendar day via DateUtils.isSameDay, while 4 and 5
							// compare exact instants. Operators 8, 9 and 10 also read the maximum
							// date.
							if (tempAnswer.getDateValue() != null) {
								for (BranchRule rule : tempQuestion.getBranchRules()) {
									// The first branch rule that is applicable
									// wins.
									// The case order is important!
									if (rule.getAnswerValueDateMin() != null) {
										switch (rule.getOperatorID()) {
										case 0: // Any (not empty) answer given
											return determineTargetIndex(rule, currentPosition);
										case 2: // Equal to (day)
											if (DateUtils.isSameDay(tempAnswer.getDateValue(), rule.getAnswerValueDateMin()))
												return determineTargetIndex(rule, currentPosition);
											break;
										case 3: // Not equal to (day)
											if (!DateUtils.isSameDay(tempAnswer.getDateValue(), rule.getAnswerValueDateMin()))
												return determineTargetIndex(rule, currentPosition);
											break;
										case 4: // Less than
											if (tempAnswer.getDateValue().before(rule.getAnswerValueDateMin()))
												return determineTargetIndex(rule, currentPosition);
											break;
										case 5: // Greater than
											if (tempAnswer.getDateValue().after(rule.getAnswerValueDateMin()))
												return determineTargetIndex(rule, currentPosition);
											break;
										case 6: // Less than or equal to (day)
											if (DateUtils.isSameDay(tempAnswer.getDateValue(), rule.getAnswerValueDateMin()) || tempAnswer.getDateValue().before(rule.getAnswerValueDateMin()))
												return determineTargetIndex(rule, currentPosition);
											break;
										case 7: // Greater than or equal to
												// (day)
											if (tempAnswer.getDateValue().after(rule.getAnswerValueDateMin()) || DateUtils.isSameDay(tempAnswer.getDateValue(), rule.getAnswerValueDateMin()))
												return determineTargetIndex(rule, currentPosition);
											break;
										case 8: // In between (min-max)
											// Both bounds are exclusive here. Case 10 below adds
											// the minimum's day but still excludes the maximum.
											if (tempAnswer.getDateValue().after(rule.getAnswerValueDateMin()) && tempAnswer.getDateValue().before(rule.getAnswerValueDateMax()))
												return determineTargetIndex(rule, currentPosition);
											break;
										case 9: // Outside of (min-max)
											if (tempAnswer.getDateValue().before(rule.getAnswerValueDateMin()) || tempAnswer.getDateValue().after(rule.getAnswerValueDateMax()))
												return determineTargetIndex(rule, currentPosition);
											break;
										case 10: // Same Day or in-between
											if (DateUtils.isSameDay(tempAnswer.getDateValue(), rule.getAnswerValueDateMin()) || (tempAnswer.getDateValue().after(rule.getAnswerValueDateMin()) && tempAnswer.getDateValue().before(rule.getAnswerValueDateMax())))
												return determineTargetIndex(rule, currentPosition);
											break;
										}
									}
								}
							}
							// no matches found
							nextPosition = currentPosition + 1;
							break;

						case 20:
							// Rules without a numeric minimum are passed over. Case 8 excludes
							// both bounds and case 10 includes both.
							if (tempAnswer.getNumericValue() != null) {
								for (BranchRule rule : tempQuestion.getBranchRules()) {
									// The first branch rule that is applicable
									// wins.
									// The case order is important!
									if (rule.getAnswerValueNumericMin() != null) {
										switch (rule.getOperatorID()) {
										case 0: // Any (not empty) answer given
											return determineTargetIndex(rule, currentPosition);
										case 2:
											if (tempAnswer.getNumericValue().doubleValue() == rule.getAnswerValueNumericMin().doubleValue())
												return determineTargetIndex(rule, currentPosition);
											break;
										case 3:
											if (tempAnswer.getNumericValue().doubleValue() != rule.getAnswerValueNumericMin().doubleValue())
												return determineTargetIndex(rule, currentPosition);
											break;
										case 4:
											if (tempAnswer.getNumericValue() < rule.getAnswerValueNumericMin())
												return determineTargetIndex(rule, currentPosition);
											break;
										case 5:
											if (tempAnswer.getNumericValue() > rule.getAnswerValueNumericMin())
												return determineTargetIndex(rule, currentPosition);
											break;
										case 6:
											if (tempAnswer.getNumericValue() <= rule.getAnswerValueNumericMin())
												return determineTargetIndex(rule, currentPosition);
											break;
										case 7:
											if (tempAnswer.getNumericValue() >= rule.getAnswerValueNumericMin())
												return determineTargetIndex(rule, currentPosition);
											break;
										case 8:
											if (tempAnswer.getNumericValue() > rule.getAnswerValueNumericMin() && tempAnswer.getNumericValue() < rule.getAnswerValueNumericMax())
												return determineTargetIndex(rule, currentPosition);
											break;
										case 9:
											if (tempAnswer.getNumericValue() < rule.getAnswerValueNumericMin() || tempAnswer.getNumericValue() > rule.getAnswerValueNumericMax())
												return determineTargetIndex(rule, currentPosition);
											break;
										case 10: // In-Between including min
													// and max
											if (tempAnswer.getNumericValue() >= rule.getAnswerValueNumericMin() && tempAnswer.getNumericValue() <= rule.getAnswerValueNumericMax())
												return determineTargetIndex(rule, currentPosition);
											break;
										}
									}
								}
							}
							// no matches found
							nextPosition = currentPosition + 1;
							break;

						case 60:
							// A null boolean answer applies no rule. Operator 0 is reached only
							// when both values are present and differ. Equal values take the
							// rule's own target.
							for (BranchRule rule : tempQuestion.getBranchRules()) {
								// The first branch rule that is applicable wins.
								// The case order is important!
								if (tempAnswer.getBooleanValue() != null && rule.getAnswerValueBit() != null)
									if (tempAnswer.getBooleanValue().equals(rule.getAnswerValueBit())) {
										if (rule.getBranchTargetTypeID() == 0 || rule.getBranchTargetTypeID() == 1)
											return rule.getNextIndexNumber();
										else if (rule.getBranchTargetTypeID() == 3)
											return -1;
									} else if (rule.getOperatorID() == 0)
										// "any answer given rule"
										return determineTargetIndex(rule, currentPosition);
							}
							// no matches found
							nextPosition = currentPosition + 1;
							break;
						}
					}

				} else {
					// This question has no branching!
					nextPosition = currentPosition + 1;
				}
			} else { // It's a Section as passed to function!
				nextPosition = currentPosition + 1;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return nextPosition;
	}

	/**
	 * Maps a matched rule to a position. Types 0 and 1 give getNextIndexNumber, 2 gives the position
	 * after defaultPosition, which the callers here pass as the current position, and 3 gives -1. Any
	 * other type returns defaultPosition.
	 */
	private int determineTargetIndex(BranchRule rule, int defaultPosition) {
		int result = defaultPosition;
		try {
			if (rule.getBranchTargetTypeID() == 0 || rule.getBranchTargetTypeID() == 1)
				result = rule.getNextIndexNumber();
			if (rule.getBranchTargetTypeID() == 2)
				result = defaultPosition + 1;
			if (rule.getBranchTargetTypeID() == 3)
				result = -1;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// No back operations should be performed here, so this is empty
		// deliberately.
	}

	/**
	 * Setup runs on a worker thread. On a fresh start it resets the duration and saves the current
	 * questionnaire unless it is being resumed as incomplete. It then records the start date and
	 * begins at the first item.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.questionmanagerwaitscreen);
		super.onCreate(savedInstanceState);
		try {
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			setTitle(getString(R.string.app_name) + " " + ((pInfo != null) ? pInfo.versionName : ""));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		final Object lastInstance = getLastNonConfigurationInstance();
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				isIncomplete = getIntent().getBooleanExtra(EXTRA_IS_INCOMPLETE_QUESTIONNAIRE, false);
				bCardChip = getIntent().getStringExtra(EXTRA_BCARD_CHIP);
				scanID = (UUID) getIntent().getSerializableExtra(EXTRA_SCAN_ID);

				// getLastNonConfigurationInstance holds what onRetainNonConfigurationInstance
				// returned before a configuration change; null means a fresh start.
				if (lastInstance == null) {
					// New instance.
					try {
						QnAManager.questionnaireDuration = 0L;
						// An incomplete questionnaire being resumed is not
						// saved again.
						if (QnAManager.getCurrentQuestionnaire() != null && !isIncomplete)
							QnAManager.saveQuestionnaireToDatabase(getApplicationContext(), bCardChip, QnAManager.getCurrentQuestionnaire(), scanID);

					} catch (Exception e) {
						e.printStackTrace();
					}

					if (QnAManager.InitiallyFetchedQuestionnaire != null && QnAManager.InitiallyFetchedQuestionnaire.size() > 0) {

						QnAManager.startedDate = new Date(); // start recording
																// the date
																// started.
						currentQuestion = QnAManager.InitiallyFetchedQuestionnaire.firstElement();
					} else {
						// Questionnaire couldn't be loaded. Close the
						// questionnaire, returning 0 so the survey doesn't
						// appear to have started.
						setResultAndClose(0);
					}
				} else {
					// Re-created instance.
					currentQuestion = (QuestionnaireItem) lastInstance;
					if (QnAManager.InitiallyFetchedQuestionnaire != null)
						currentItemPosition = QnAManager.InitiallyFetchedQuestionnaire.indexOf(currentQuestion);
				}
				// When setup closed the activity, currentQuestion is still null and this launches
				// nothing.
				showQuestionScreen(false, false, null);

			}
		});
		t.start();

	}

	/**
	 * Only the item survives a configuration change; the new instance takes currentItemPosition
	 * from the item's index.
	 */
	@Override
	public QuestionnaireItem onRetainNonConfigurationInstance() {
		return currentQuestion;
	}

	public static final int DIALOG_ID_FINISH_QUESTIONNAIRE = 10;
	public static final int DIALOG_ID_SUBMIT_PROGRESS = 20;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ID_FINISH_QUESTIONNAIRE:
			dialog = DisplayablesHelper.createConfirmationDialogOkCancel(ScreenQuestionnaireManager.this, getString(R.string.DIALOG_END_OF_SURVEY_TITLE), getString(R.string.DIALOG_END_OF_SURVEY_PROMPT),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							removeDialog(DIALOG_ID_FINISH_QUESTIONNAIRE);
							try {
								Date startDate = CommonHelper.getSelectedEvent().getStartDate();
								Date endDate = CommonHelper.getSelectedEvent().getEndDate();
								Date now = new Date();
								// Submission is refused when now is more than 2 days before the
								// event start or more than 2 days after its end, unless the
								// "allowOnlineSubmission" preference is set. For an event ending
								// on day 10, submitting on day 13 is refused. The refusal clears
								// the questionnaire state and still closes with RESULT_OK without
								// queueing the answers.
								if (startDate != null && endDate != null) {
									// check if surveys can be submitted online
									// without being bothered by the run dates.
									if (now.before(DateUtils.addDays(startDate, -2)) || now.after(DateUtils.addDays(endDate, 2))) {
										if (!PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "allowOnlineSubmission")) {
											Toast.makeText(getApplicationContext(), "Submission not allowed outside this event's running dates", Toast.LENGTH_LONG).show();
											QnAManager.lastPageNumber = 0;
											QnAManager.InitiallyFetchedQuestionnaire = null;
											QnAManager.setCurrentQuestionnaire(null);
											QnAManager.setBreadcrumbList(null);
											QnAManager.setEditedBreadcrumbList(null);
											setResultAndClose(RESULT_OK);
											return;
										}
									}
								}
								QuestionnaireSubmitter submitter = new QuestionnaireSubmitter();
								submitter.execute();

							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							removeDialog(DIALOG_ID_FINISH_QUESTIONNAIRE);
							// Declining the confirmation reopens the current item, and a section
							// opens at its last question.
							showQuestionScreen(false, true, null);
						}
					});
			break;

		case DIALOG_ID_SUBMIT_PROGRESS:
			dialog = DisplayablesHelper.createProgressDialog(ScreenQuestionnaireManager.this, getString(R.string.PROGRESS_DIALOG_QUESTIONNAIRE_SUBMISSION_TITLE), getString(R.string.PROGRESS_DIALOG_QUESTIONNAIRE_SUBMISSION_PROMPT),
					true);
			break;

		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Builds the answer set from the questionnaire, queues it and its photos, and marks the local
	 * answer set as sent. It also returns true when there is no questionnaire, in which case
	 * nothing is queued.
	 */
	private class QuestionnaireSubmitter extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_ID_SUBMIT_PROGRESS);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = false;
			try {
				// first check the question-skipping logic (if any), then go on
				// to submitting answers.

				if (null != QnAManager.InitiallyFetchedQuestionnaire && QnAManager.InitiallyFetchedQuestionnaire.size() > 0) {

					Vector<SkippedQuestion> skippedQuestions = new Vector<SkippedQuestion>();

					// The completion date comes from this activity's launch extras; when it is
					// absent, the submission time is used.
					Date completionDate = (Date) getIntent().getSerializableExtra("EXTRA_COMPLETION_DATE");
					QuestionnaireAnswers qAnswers = new QuestionnaireAnswers();
					Vector<QuestionnaireAnswer> answers = new Vector<QuestionnaireAnswer>();
					// An item is off the branch path when the questionnaire branches, the
					// breadcrumb list is non-empty and it has no entry keyed by the item's
					// position. Such questions, except category leaves, lose their answer (in edit
					// branch mode they keep it) and are reported as skipped.
					for (QuestionnaireItem qItem : QnAManager.InitiallyFetchedQuestionnaire) {
						// Test if current item is off the branch path
						if (QnAManager.getCurrentQuestionnaire().getHasBranching() != null && QnAManager.getCurrentQuestionnaire().getHasBranching() && QnAManager.getBreadcrumbList() != null
								&& QnAManager.getBreadcrumbList().size() > 0 && QnAManager.getBreadcrumbList().get(QnAManager.InitiallyFetchedQuestionnaire.indexOf(qItem)) == null && qItem instanceof Question) {
							if (!((Question) qItem).getIsCategoryLeaf()) {
								if (!QnAManager.inEditBranchMode)
									qItem.setAnswerOfQuestion(null);
								// record the item as skipped
								SkippedQuestion skippedQ = new SkippedQuestion();
								if (qItem instanceof Question)
									skippedQ.setQuestionID(qItem.getID());
								else if (qItem instanceof Section)
									skippedQ.setSectionID(qItem.getID());

								skippedQuestions.add(skippedQ);
							}
						}
						// Only items that still hold an answer are sent.
						if (qItem.getAnswerOfQuestion() != null)
							answers.add(qItem.getAnswerOfQuestion());
					}
					qAnswers.setID(CommonHelper.currentAnswerSet.getAnswerSetID());
					qAnswers.setQuestionnaireID(QnAManager.getCurrentQuestionnaire().getID());
					qAnswers.setBCardChip(CommonHelper.currentAnswerSet.getBCardChip());
					qAnswers.setEventID(CommonHelper.getSelectedEvent().getEventID());
					if (scanID != null) {
						qAnswers.setScanID(scanID.toString());
					}
					qAnswers.setStartedTime(QnAManager.startedDate);

					if (completionDate == null)
						completionDate = new Date();

					qAnswers.setEndedTime(completionDate);

					QuestionnaireAnswer[] questionnaireAnswers = new QuestionnaireAnswer[answers.size()];
					for (int i = 0; i < questionnaireAnswers.length; i++)
						questionnaireAnswers[i] = (QuestionnaireAnswer) answers.elementAt(i);

					qAnswers.setAnswers(questionnaireAnswers);

					// set the skipped stuff
					if (skippedQuestions != null && skippedQuestions.size() > 0) {
						qAnswers.setSkippedQuestions(skippedQuestions.toArray(new SkippedQuestion[0]));
					}

					qAnswers.setActivationCode(CommonHelper.getSelectedEvent().getActivationCode().getActivationCode());
					String json = GsonUtils.createGson().toJson(qAnswers);

					// Attempt queueing the item for the final time:
					QueueItem item = new QueueItem(CommonHelper.CompanyID, json, 50, new Date(), null, MyFairQueueManager.QUESTIONNAIRE_ANSWERS_TYPE, false);
					// isQueueActive must run before addToQueue, because it creates
					// CommonHelper.queueManager when missing. A failure here makes the task return
					// false, which sends the user back to the questions.
					if (!isQueueActive()) {
						throw new Exception("Problem with re-instantiating queue during final submission.");
					}
					if (item == null) {
						item = new QueueItem();
						item.setCompanyName(CommonHelper.CompanyID);
						item.setContent(json);
						item.setPriority(50);
						item.setCreateDate(new Date());
						item.setItemType(MyFairQueueManager.QUESTIONNAIRE_ANSWERS_TYPE);
						item.setProcessed(false);
					}
					// The answer set is queued with priority 50 and item type 1; its photos follow
					// with priority 49 and type 9.
					CommonHelper.queueManager.addToQueue(item);

					// ADD PHOTOS TO QUEUE
					for (QuestionnaireAnswer qAnswer : qAnswers.getAnswers()) {
						try {

							if (qAnswer instanceof Answer) {
								if (null != ((Answer) qAnswer).getPhotoFileNames() && ((Answer) qAnswer).getPhotoFileNames().size() > 0) {
									// The timestamp is the digits between the first "_" and the
									// first "." of the file name, so "x_1500.jpg" gives 1500 ms. A
									// name that does not parse ends the photos of that answer
									// only; other answers still queue theirs.
									for (String fileName : ((Answer) qAnswer).getPhotoFileNames()) {

										// the photo time is taken from the
										// file name between "_" and "."
										long millis = Long.parseLong((String) fileName.subSequence(fileName.indexOf("_") + 1, fileName.indexOf(".")));
										PhotoAnswer photoItem = new PhotoAnswer(CommonHelper.currentAnswerSet.getAnswerSetID(), ((Answer) qAnswer).getQuestionID(), new Date(millis), fileName);
										photoItem.setActivationCode(CommonHelper.getSelectedEvent().getActivationCode().getActivationCode());
										String pJSON = GsonUtils.createGson().toJson(photoItem);
										QueueItem phItem = new QueueItem(CommonHelper.CompanyID, pJSON, 49, new Date(), null,
												MyFairQueueManager.PHOTO_ANSWER_TYPE, false);
										CommonHelper.queueManager.addToQueue(phItem);
									}
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					// The set is marked as sent only after everything is queued, which also keeps
					// clearDBSavedAnswers from deleting it.
					CommonHelper.currentAnswerSet.setHasBeenSent(true);

					CommonHelper.currentAnswerSet.setIsCompleted(true);
					CommonHelper.currentAnswerSet.setDateSubmitted(new Date());
					CommonHelper.getDBManager(getApplicationContext()).getAnswerSetDao().update(CommonHelper.currentAnswerSet);
				}
				result = true;
				return result;

			} catch (Exception ex) {
				ex.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			removeDialog(DIALOG_ID_SUBMIT_PROGRESS);
			// On success all static questionnaire state is cleared before closing. On failure the
			// current item is reopened so the answers can be submitted again.
			if (result) {
				QnAManager.lastPageNumber = 0;
				QnAManager.InitiallyFetchedQuestionnaire = null;
				QnAManager.setCurrentQuestionnaire(null);
				QnAManager.setBreadcrumbList(null);
				QnAManager.setEditedBreadcrumbList(null);
				setResultAndClose(RESULT_OK);
				Toast.makeText(getApplicationContext(), "Survey submitted", Toast.LENGTH_LONG).show();
			} else {
				// stick them back into the questions screen:
				showQuestionScreen(false, true, null);
				Toast.makeText(getApplicationContext(), getString(R.string.SUBMIT_ANSWERS_ERROR_MSG), Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Results are handled on a worker thread. currentQuestion is captured first so the handling
	 * works on the item that produced the result. RESULT_OK moves forward, RESULT_CANCELED steps
	 * back, 1 abandons, RESULT_CODE_FINISH_QUESTIONNAIRE submits, 88 jumps to a mapped item, and
	 * the two summary codes return to the summary.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		final int resultCodeFinal = resultCode;
		final int requestCodeFinal = requestCode;
		final Intent dataReturn = data;
		final QuestionnaireItem currentQuestionnaireItem = currentQuestion;
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				if (requestCodeFinal == REQUEST_SHOW_QUESTION) {
					updateQuestionTimeStamps(dataReturn, currentQuestionnaireItem);
					// In edit branch mode the answer goes to the edited-answers map only. The item
					// and the stored answer stay as they were until the summary adopts the edit.
					if (resultCodeFinal == RESULT_OK) {
						// Submit answers for current question
						if (null != QnAManager.getCurrentQuestionnaire().getHasBranching() && QnAManager.getCurrentQuestionnaire().getHasBranching() && QnAManager.inEditBranchMode) {
							submitEditedAnswerToQuestion(dataReturn, currentQuestionnaireItem, currentItemPosition);
						} else
							submitAnswersToCurrentQuestion(dataReturn, currentQuestionnaireItem);
						QuestionnaireItem tempQuestion = null;
						// check for skip logic and handle if necessary
						if (null != currentQuestionnaireItem) {
							try {

								if (currentItemPosition < QnAManager.InitiallyFetchedQuestionnaire.size() - 1) {
									if (null != QnAManager.getCurrentQuestionnaire().getHasBranching() && QnAManager.getCurrentQuestionnaire().getHasBranching()) {
										// The breadcrumb is recorded before elementAt, so a -1
										// result is stored too. elementAt(-1) then throws,
										// tempQuestion stays null and the questionnaire goes on to
										// submission. The target item remembers where it came
										// from, so stepping back returns along the branch.
										int calculatedPosition = getNextQuestion((QuestionnaireAnswer) dataReturn.getParcelableExtra("ralmetix.fieldservice.extras.answer"), currentQuestionnaireItem, currentItemPosition);
										setQuestionnaireBreadcrumb(QnAManager.inEditBranchMode, calculatedPosition);
										tempQuestion = QnAManager.InitiallyFetchedQuestionnaire.elementAt(calculatedPosition);
										tempQuestion.setPreviousQuestionIndex(currentItemPosition);
										currentItemPosition = calculatedPosition;
									} else {
										tempQuestion = QnAManager.InitiallyFetchedQuestionnaire.elementAt(currentItemPosition + 1);
										currentItemPosition++;
									}
								} else {
									// we're at the end of the questionnaire
									int calculatedPosition = getNextQuestion((QuestionnaireAnswer) dataReturn.getParcelableExtra("ralmetix.fieldservice.extras.answer"), currentQuestionnaireItem, currentItemPosition);
									// At the last item the step is still recorded, so the
									// breadcrumb holds the final answer's target.
									setQuestionnaireBreadcrumb(QnAManager.inEditBranchMode, calculatedPosition);
								}

							} catch (Exception ex) {
								ex.printStackTrace();
							}

						}

						// A null tempQuestion means there is no next item: the end was reached, a
						// -1 target was taken, or an error occurred. It leads to the summary, which submits.
						if (null != tempQuestion) {
							currentQuestion = tempQuestion;
							showQuestionScreen(QnAManager.inEditBranchMode, false, null);
						} else {
							// The summary is opened from the UI thread.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									try {
										Date startDate = CommonHelper.getSelectedEvent().getStartDate();
										Date endDate = CommonHelper.getSelectedEvent().getEndDate();
										Date now = new Date();
										// Same two-day window and preference as in the finish
										// dialog.
										if (startDate != null && endDate != null) {
											// check if surveys can be submitted
											// online without being bothered by
											// the run dates.
											if (now.before(DateUtils.addDays(startDate, -2)) || now.after(DateUtils.addDays(endDate, 2))) {
												if (!PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "allowOnlineSubmission")) {
													Toast.makeText(getApplicationContext(), "Submission not allowed outside this event's running dates", Toast.LENGTH_LONG).show();
													QnAManager.lastPageNumber = 0;
													QnAManager.InitiallyFetchedQuestionnaire = null;
													QnAManager.setCurrentQuestionnaire(null);
													QnAManager.setBreadcrumbList(null);
													QnAManager.setEditedBreadcrumbList(null);
													setResultAndClose(RESULT_OK);
													return;
												}
											}
										}
										showCompletedSummary();
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
							});

						}
					} else if (resultCodeFinal == RESULT_CODE_SUMMARY_EDIT) {
						if (null != QnAManager.getCurrentQuestionnaire().getHasBranching() && QnAManager.getCurrentQuestionnaire().getHasBranching() && QnAManager.inEditBranchMode) {
							submitEditedAnswerToQuestion(dataReturn, currentQuestionnaireItem, currentItemPosition);
						} else
							submitAnswersToCurrentQuestion(dataReturn, currentQuestionnaireItem);
						// A branch edit saved here is applied before its state is cleared.
						setEditedQuestionnaire();
						// Both summary result codes leave edit branch mode and clear its state
						// before the summary is shown again.
						currentQuestion = QnAManager.InitiallyFetchedQuestionnaire.lastElement();
						currentItemPosition = QnAManager.InitiallyFetchedQuestionnaire.size() - 1;
						QnAManager.inEditBranchMode = false;
						QnAManager.setQuestionnaireEditRootID(null);
						QnAManager.setEditedAnswers(null);
						QnAManager.setEditedBreadcrumbList(null);
						showCompletedSummary(); // go into the summary with edit
												// done mode.

					} else if (resultCodeFinal == RESULT_CODE_CANCEL_SUM_EDIT) {
						currentQuestion = QnAManager.InitiallyFetchedQuestionnaire.lastElement();
						currentItemPosition = QnAManager.InitiallyFetchedQuestionnaire.size() - 1;
						QnAManager.inEditBranchMode = false;
						QnAManager.setQuestionnaireEditRootID(null);
						QnAManager.setEditedAnswers(null);
						QnAManager.setEditedBreadcrumbList(null);
						showCompletedSummary(); // go into the summary
												// immediately.
					}

					else if (resultCodeFinal == RESULT_CANCELED) {

						if (null != QnAManager.getCurrentQuestionnaire().getHasBranching() && QnAManager.getCurrentQuestionnaire().getHasBranching() && QnAManager.inEditBranchMode) {
							submitEditedAnswerToQuestion(dataReturn, currentQuestionnaireItem, currentItemPosition);
						} else
							submitAnswersToCurrentQuestion(dataReturn, currentQuestionnaireItem);

						// StepBack
						QuestionnaireItem tempQuestion = null;
						try {
							if (null != QnAManager.getCurrentQuestionnaire().getHasBranching() && QnAManager.getCurrentQuestionnaire().getHasBranching()) {
								// With branching, the step back follows the index the item stored
								// when it was reached. Without branching, the position just goes
								// down by one.
								int previousIndex = currentQuestion.getPreviousQuestionIndex();
								tempQuestion = QnAManager.InitiallyFetchedQuestionnaire.elementAt(previousIndex);
								currentQuestion = tempQuestion;
								currentItemPosition = previousIndex;
							} else {
								currentQuestion = QnAManager.InitiallyFetchedQuestionnaire.elementAt(currentItemPosition - 1);
								currentItemPosition--;
							}
						} catch (Exception e) {
							// Stepping back from the first item makes elementAt(-1) throw, which
							// lands here and abandons the questionnaire below.
							currentQuestion = null;
						}

						// Abandoning deletes the unsent answers stored for this answer set and
						// closes with RESULT_CANCELED.
						if (null == currentQuestion) {
							// questionnaire is ended and no data
							QnAManager.ResetInitialQuestionnaire();
							QnAManager.InitiallyFetchedQuestionnaire = null;
							QnAManager.setBreadcrumbList(null);
							QnAManager.setEditedBreadcrumbList(null);
							// empty out the CommonHelper.currentAnswerSet
							// thing.
							clearDBSavedAnswers();
							setResultAndClose(RESULT_CANCELED);
						} else {
							showQuestionScreen(QnAManager.inEditBranchMode, true, null);
						}

					} else if (resultCodeFinal == 1) {
						// questionnaire is ended without a warning and no
						// data.
						QnAManager.ResetInitialQuestionnaire();
						QnAManager.InitiallyFetchedQuestionnaire = null;
						QnAManager.setBreadcrumbList(null);
						QnAManager.setEditedBreadcrumbList(null);
						QnAManager.setCurrentQuestionnaire(null);
						// empty out the CommonHelper.currentAnswerSet thing.
						clearDBSavedAnswers();
						setResultAndClose(RESULT_CANCELED);

					} else if (resultCodeFinal == RESULT_CODE_FINISH_QUESTIONNAIRE) {
						// submit the data for the final time.
						submitAnswersToCurrentQuestion(dataReturn, currentQuestionnaireItem);

						// The final step is recorded in the breadcrumb so the submitter can tell
						// which items were off the path.
						if (null != QnAManager.getCurrentQuestionnaire().getHasBranching() && QnAManager.getCurrentQuestionnaire().getHasBranching()) {
							// set breadcrumb before submitting.
							int calculatedPosition = getNextQuestion((QuestionnaireAnswer) dataReturn.getParcelableExtra("ralmetix.fieldservice.extras.answer"), currentQuestionnaireItem, currentItemPosition);
							setQuestionnaireBreadcrumb(QnAManager.inEditBranchMode, calculatedPosition);
						}

						// The summary is opened from the UI thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								try {
									Date startDate = CommonHelper.getSelectedEvent().getStartDate();
									Date endDate = CommonHelper.getSelectedEvent().getEndDate();
									Date now = new Date();
									// Same two-day window and preference as in the finish dialog.
									if (startDate != null && endDate != null) {
										// check if surveys can be submitted
										// online without being bothered by the
										// run dates.
										if (now.before(DateUtils.addDays(startDate, -2)) || now.after(DateUtils.addDays(endDate, 2))) {
											if (!PreferenceHelper.getPreferenceBooleanValue(getApplicationContext(), "allowOnlineSubmission")) {
												Toast.makeText(getApplicationContext(), "Submission not allowed beyond this event's running dates", Toast.LENGTH_LONG).show();
												QnAManager.lastPageNumber = 0;
												QnAManager.InitiallyFetchedQuestionnaire = null;
												QnAManager.setCurrentQuestionnaire(null);
												QnAManager.setBreadcrumbList(null);
												QnAManager.setEditedBreadcrumbList(null);
												setResultAndClose(RESULT_OK);
												return;
											}
										}
									}

									showCompletedSummary();

								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						});
					} else if (resultCodeFinal == 88) {
						// a result sent by a question and requesting to be
						// moved to a different question as per the
						// questionnaire mapping instructions.
						if (dataReturn.hasExtra("EXTRA_QUESTIONNAIRE_MAPPING_INFO")) {
							submitAnswersToCurrentQuestion(dataReturn, currentQuestionnaireItem);
							QuestionnaireMapItem mapItem = (QuestionnaireMapItem) dataReturn.getParcelableExtra("EXTRA_QUESTIONNAIRE_MAPPING_INFO");
							if (null != mapItem) {
								if (null == mapItem.getSectionInfo() && null != mapItem.getQuestion()) {
									// this item is a question move instruction
									// alone.
									for (QuestionnaireItem q : QnAManager.InitiallyFetchedQuestionnaire) {
										if (q instanceof Question && q.getID().toString().equalsIgnoreCase(mapItem.getQuestion().getID().toString())) {
											// we found a match. Launch this
											// question after setting up for the
											// launch.
											currentQuestion = q;
											currentItemPosition = q.getPosition() - 1;
											showQuestionScreen(false, false, null);
											return;
										}
									}
								} else if (null != mapItem.getSectionInfo() && null == mapItem.getQuestion()) {
									// this item is a section move instruction
									// and nothing else.
									for (QuestionnaireItem sItem : QnAManager.InitiallyFetchedQuestionnaire) {
										if (sItem instanceof Section && sItem.getID().toString().equalsIgnoreCase(mapItem.getSectionInfo().getiD().toString())) {
											// we found a match. Launch this
											// item after
											// setting up for the launch.
											currentQuestion = sItem;
											currentItemPosition = sItem.getPosition() - 1;
											showQuestionScreen(false, false, null);
											return;
										}
									}
								} else if (null != mapItem.getSectionInfo() && null != mapItem.getQuestion()) {
									// this item is a section and question move
									// instruction at the same time.
									for (QuestionnaireItem sectionItem : QnAManager.InitiallyFetchedQuestionnaire) {
										if (sectionItem instanceof Section && sectionItem.getID().toString().equalsIgnoreCase(mapItem.getSectionInfo().getiD().toString())) {
											for (Question q : ((Section) sectionItem).getQuestions()) {
												if (q.getID().toString().equalsIgnoreCase(mapItem.getQuestion().getID().toString())) {
													int qPosition = Arrays.asList(((Section) sectionItem).getQuestions()).indexOf(q);
													// move back to the first
													// question of the group.
													if (q.getGroupNumber() != null)
													{
														int currentPosition = Arrays.asList(((Section) sectionItem).getQuestions()).indexOf(q);
														// Moves back to the first question of the run
														// sharing this question's group number. If indices 1
														// to 3 share a group and index 3 is targeted, the
														// section opens at index 1.
														for (int j = currentPosition; (j > -1 && q.getGroupNumber().equals(((Section) sectionItem).getQuestions()[j].getGroupNumber())); j--)
															qPosition = j;

													}
													currentQuestion = sectionItem;
													currentItemPosition = sectionItem.getPosition() - 1;
													showQuestionScreen(false, false, qPosition);
													return;
												}

											}
										}
									}
								}
							}
						}
					}
				} else if (requestCodeFinal == REQUEST_SUBMIT_ANSWERS) {
					if (resultCodeFinal == RESULT_OK) {
						// final close operation after completing/viewing the
						// summary.
						QnAManager.InitiallyFetchedQuestionnaire = null;
						QnAManager.setCurrentQuestionnaire(null);
						QnAManager.setBreadcrumbList(null);
						QnAManager.setEditedBreadcrumbList(null);
						setResultAndClose(RESULT_OK);
					} else if (resultCodeFinal == RESULT_CODE_SUMMARY_EDIT) {
						if (null != dataReturn) {
							// Reopens the item chosen in the summary in edit mode;
							// currentItemPosition is set to that item's index.
							if (dataReturn.hasExtra(EXTRA_QUESTION_INFO) && dataReturn.hasExtra(EXTRA_SECTION)) {
								Info<UUID> section = (Info<UUID>) dataReturn.getParcelableExtra(EXTRA_SECTION);
								QuestionInfo qInfo = (QuestionInfo) dataReturn.getParcelableExtra(EXTRA_QUESTION_INFO);
								if (null != section) {
									// Question belongs to a section, so we need
									// to look through the section and handle
									// grouping.
									for (QuestionnaireItem qItem : QnAManager.InitiallyFetchedQuestionnaire) {
										if (qItem instanceof Section && qItem.getID().toString().equalsIgnoreCase(section.getiD().toString())) {
											for (Question question : ((Section) qItem).getQuestions()) {
												// check all questions in this
												// section and try to match the id
												if (question.getID().toString().equalsIgnoreCase(qInfo.getiD().toString())) {
													// we've got a match. Try
													// repositioning cursor to
													// 1st in group if any.
													int qPosition = Arrays.asList(((Section) qItem).getQuestions()).indexOf(question);
													if (question.getGroupNumber() != null)
													{
														int currentPosition = Arrays.asList(((Section) qItem).getQuestions()).indexOf(question);
														// Same rewind to the first question of the group as
														// for a mapping jump.
														for (int j = currentPosition; (j > -1 && question.getGroupNumber().equals(((Section) qItem).getQuestions()[j].getGroupNumber())); j--)
															qPosition = j;

													}
													currentQuestion = qItem;
													currentItemPosition = QnAManager.InitiallyFetchedQuestionnaire.indexOf(qItem);
													showQuestionScreen(true, false, qPosition);
													return;
												}
											}
										}
									}

								} else {
									// question doesn't belong to a section.
									// just launch it.
									for (QuestionnaireItem q : QnAManager.InitiallyFetchedQuestionnaire) {
										if (q instanceof Question && q.getID().toString().equalsIgnoreCase(qInfo.getiD().toString())) {
											currentQuestion = q;
											currentItemPosition = QnAManager.InitiallyFetchedQuestionnaire.indexOf(q);
											showQuestionScreen(true, false, null);
											return;
										}
									}
								}

							}
						}

					} else
						showQuestionScreen(false, true, null);
				}
			}
		});
		t.start();
	}

	/**
	 * Any pending branch edit is applied before the summary opens. The completion date passed is
	 * the moment the summary is opened.
	 */
	private void showCompletedSummary() {

		setEditedQuestionnaire();
		Intent summaryIntent = new Intent(ScreenQuestionnaireManager.this, ScreenQuestionnaireLogDetails.class);
		summaryIntent.putExtra("EXTRA_BY_OLD_QUESTIONNAIRES", false);
		summaryIntent.putExtra("EXTRA_COMPLETION_DATE", new Date());
		summaryIntent.putExtra(EXTRA_SCAN_ID, scanID);
		startActivityForResult(summaryIntent, REQUEST_SUBMIT_ANSWERS);
	}

	/*
	 * After an edit in branch mode, apply the edited answers to the
	 * questionnaire items, clear the answers of items that are not on the
	 * edited branch path, and make the edited breadcrumb list the current one.
	 */

	private void setEditedQuestionnaire() {
		// Edited answers are keyed by position, the same keys the breadcrumb lists use.
		try {
			if (null != QnAManager.getCurrentQuestionnaire().getHasBranching() && QnAManager.getCurrentQuestionnaire().getHasBranching() && QnAManager.inEditBranchMode) {
				for (int i = 0; i < QnAManager.InitiallyFetchedQuestionnaire.size(); i++) {

					if (QnAManager.getEditedAnswers().get(i) != null)
						QnAManager.InitiallyFetchedQuestionnaire.elementAt(i).setAnswerOfQuestion(QnAManager.getEditedAnswers().get(i));
					// The breadcrumb list is the primary source of truth, and
					// the answerset the secondary.
					if (QnAManager.getEditedBreadcrumbList().get(i) == null)
						QnAManager.InitiallyFetchedQuestionnaire.elementAt(i).setAnswerOfQuestion(null);
				}
				QnAManager.setBreadcrumbList(QnAManager.getEditedBreadcrumbList());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Empty out the contents of the partially filled Answer content from the
	 * db, unless the answer set has already been sent.
	 */
	private void clearDBSavedAnswers() {
		// Answers are deleted before their answer set because each stored answer refers to it.
		// currentAnswerSet is null afterwards.
		try {
			if (!CommonHelper.currentAnswerSet.getHasBeenSent()) {
				List<DBQuestionnaireAnswer> toBeDeleted = CommonHelper.getDBManager(getApplicationContext()).getDbQuestionnaireAnswerDao().queryBuilder().where().eq("AnswerSetID",
						(CommonHelper.currentAnswerSet.getAnswerSetID())).query();
				CommonHelper.getDBManager(getApplicationContext()).getDbQuestionnaireAnswerDao().delete(toBeDeleted);
				CommonHelper.getDBManager(getApplicationContext()).getAnswerSetDao().deleteById(CommonHelper.currentAnswerSet.getAnswerSetID());
				CommonHelper.currentAnswerSet = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Close the questionnaire and then return, passing the int value given.
	 * 
	 * @param result
	 *            Result of the questionnaire for process needing it.
	 */
	private void setResultAndClose(final int result) {

		// run on the UI thread, since callers may be on background threads.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				setResult(result);
				finish();

			}
		});

	}

	/**
	 * Update the question timestamps and total question durations from the
	 * previous question (if any) so that they're processed in aggregate when
	 * submitting the questionnaire.
	 * 
	 * @param dataReturn
	 *            The data returned by the form having existing dates, so we can
	 *            calculate.
	 * @param currentQuestion
	 *            The current questionItem which needs updating with timing
	 *            details, if the question supports it.
	 */
	private void updateQuestionTimeStamps(Intent dataReturn, QuestionnaireItem currentQuestion) {
		// Only the first opening date is kept, while the closing date is overwritten on each
		// return. When only one of the two extras is present the other stays 0, so the raw
		// timestamp is added: a closing date of 1500 ms alone adds 1500 ms.
		long openingIntentMillis = 0; // used to calculate "duration"
		long closingIntentMillis = 0; // used to calculate "duration"
		try {
			if (currentQuestion instanceof Question) {

				if (dataReturn.hasExtra("openingDate")) {
					openingIntentMillis = dataReturn.getLongExtra("openingDate", GlobalVariables.GetCurrentDBTime().getTime());
					Date openingIntentDate = new Date(openingIntentMillis);

					Date openingCurrentDate = ((Question) currentQuestion).getFirstSighting();

					if (openingCurrentDate == null)
						((Question) currentQuestion).setFirstSighting(openingIntentDate);
				}

				if (dataReturn.hasExtra("closingDate")) {

					closingIntentMillis = dataReturn.getLongExtra("closingDate", GlobalVariables.GetCurrentDBTime().getTime());
					Date closingIntentDate = new Date(closingIntentMillis);

					((Question) currentQuestion).setLastSighting(closingIntentDate);
				}

				long currentDuration = ((Question) currentQuestion).getSightingDuration();

				long timeDifferenceMillis = (closingIntentMillis - openingIntentMillis);

				// Total duration surveyed
				QnAManager.questionnaireDuration += timeDifferenceMillis;

				// Question duration in seconds
				TimeDuration td = new TimeDuration(timeDifferenceMillis);
				long timeDiffSeconds = td.getDurationInSeconds();
				((Question) currentQuestion).setSightingDuration(currentDuration + timeDiffSeconds);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Submit questions answers given. Sort out what kind of data we're dealing
	 * with - section or question.
	 * 
	 * @param data
	 *            The data returned by the form.
	 * @param currentQuestion
	 *            The current questionItem which needs to have its answers set.
	 */
	private void submitAnswersToCurrentQuestion(Intent data, QuestionnaireItem currentQuestion) {

		// Questions of type 120 are skipped entirely here. A null answer leaves both the item and
		// the stored row unchanged. The stored answer is found through the first
		// QuestionnaireQuestion row for this questionnaire and item. An existing row is updated;
		// otherwise a new one is created with a random UUID.
		try {
			if ((currentQuestion instanceof Section)
					|| (currentQuestion instanceof Question && (((Question) currentQuestion).getQuestionTypeID() != 120))) {
				QuestionnaireAnswer ans = data.getParcelableExtra("ralmetix.fieldservice.extras.answer");
				// Update the answer regardless
				if (null != ans) {
					// submit the answer to the questionnaire item.
					currentQuestion.setAnswerOfQuestion(ans);
				}

				// Also store the answer in the db under the current answer
				// set, looked up by its questionnaire question.
				List<QuestionnaireQuestion> qqList = CommonHelper.getDBManager(getApplicationContext()).getQuestionnaireQuestionDao().queryBuilder().where().eq("QuestionnaireID",
						QnAManager.getCurrentQuestionnaire().getID()).and().eq("QuestionnaireItemID", currentQuestion.getID()).query();
				if (null != qqList && qqList.size() > 0) {

					List<DBQuestionnaireAnswer> answer = CommonHelper.getDBManager(getApplicationContext()).getDbQuestionnaireAnswerDao().queryBuilder().where().eq("AnswerSetID",
							(CommonHelper.currentAnswerSet.getAnswerSetID())).and().eq("QuestionnaireQuestionID", (qqList.get(0).getQuestionnaireQuestionID())).query();
					if (null == answer || answer.size() == 0) {
						if (null != ans) {

							// create a new dbAnswer and submit it.
							DBQuestionnaireAnswer newAnswer = new DBQuestionnaireAnswer();
							newAnswer.setQuestionnaireAnswerID(UUID.randomUUID());
							newAnswer.setQuestionnaireQuestion(qqList.get(0));
							newAnswer.setAnswerSet(CommonHelper.currentAnswerSet);
							newAnswer.setDateCreated(new Date());
							newAnswer.setQuestionnaireAnswerContent(GsonUtils.createGson().toJson(ans));
							CommonHelper.getDBManager(getApplicationContext()).getDbQuestionnaireAnswerDao().createOrUpdate(newAnswer);
						}
					} else {
						if (null != ans) {
							// update the old answer and submit it.
							answer.get(0).setQuestionnaireAnswerContent(GsonUtils.createGson().toJson(ans));
							answer.get(0).setDateUpdated(new Date());
							CommonHelper.getDBManager(getApplicationContext()).getDbQuestionnaireAnswerDao().createOrUpdate(answer.get(0));
						}
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Store the edited answer given for a question while editing in branch
	 * mode.
	 * 
	 * @param data
	 *            The data returned by the form.
	 * @param currentQuestion
	 *            The current questionItem which needs to have its answers set.
	 * @param qIndex
	 *            The position of the current question.
	 */
	private void submitEditedAnswerToQuestion(Intent data, QuestionnaireItem currentQuestion, int qIndex) {

		// Nothing is stored when the form returns no answer. Edited answers are keyed by position
		// for setEditedQuestionnaire.
		try {
			QuestionnaireAnswer ans = data.getParcelableExtra("ralmetix.fieldservice.extras.answer");

			if (null != ans) {
				currentQuestion.setEditedAnswer(ans);
				QnAManager.getEditedAnswers().put(qIndex, ans);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Show the question screen corresponding to the type of the questionnaire
	 * item. (Section or regular question).
	 * 
	 * @param isEdit
	 *            Whether the screen is opened for an edit from the summary.
	 * @param isPrevious
	 *            This fires up the question screen by going to the previous
	 *            button. For sections we want to launch the last question. for
	 *            single questions, we don't care - we just launch that
	 * @param position
	 *            The position that a question from within a section should be
	 *            launched from, or null.
	 */
	private void showQuestionScreen(boolean isEdit, boolean isPrevious, Integer position) {
		// An item that is neither a Question nor a Section, including null, launches nothing. The
		// last-question flag is set only when the position is the final index.
		if (currentQuestion instanceof Question) {
			Intent questionIntent = new Intent(getApplicationContext(), ScreenQuestion.class);
			questionIntent.putExtra("openingDate", GlobalVariables.GetCurrentDBTime().getTime());
			questionIntent.putExtra("ralmetix.fieldservice.extras.question", currentQuestion);
			// verify that we're at the last question
			if (QnAManager.InitiallyFetchedQuestionnaire != null && currentItemPosition == QnAManager.InitiallyFetchedQuestionnaire.size() - 1)
				questionIntent.putExtra("EXTRA_IS_LAST_QUESTION", true);
			if (isEdit)
				questionIntent.putExtra("EXTRA_IS_SUMMARY_EDIT", true);
			startActivityForResult(questionIntent, REQUEST_SHOW_QUESTION);
		} else if (currentQuestion instanceof Section) {
			Intent questionIntent = new Intent(getApplicationContext(), ScreenSectionManager.class);
			questionIntent.putExtra("openingDate", GlobalVariables.GetCurrentDBTime().getTime());
			questionIntent.putExtra("ralmetix.fieldservice.extra.section", currentQuestion);
			questionIntent.putExtra("ralmetix.fieldservice.extra.startfromend", isPrevious);
			if (isEdit)
				questionIntent.putExtra("EXTRA_IS_SUMMARY_EDIT", true);
			if (null != position)
				questionIntent.putExtra("ralmetix.fieldservice.extra.sectionQuestionPosition", position);
			startActivityForResult(questionIntent, REQUEST_SHOW_QUESTION);
		}

	}

	/**
	 * Initialize the attached myFair queue monitor and queuemanager, starting
	 * their threads if they don't exist yet.
	 * 
	 * @return True if successful. False if exception/error.
	 */
	private boolean isQueueActive() {
		// Creates the monitor and manager threads only when they are missing, both on the lock
		// name "lock". Returns true when they already exist, and false only if creating them
		// throws.
		try {
			if (CommonHelper.queueMonitor == null) {
				CommonHelper.queueMonitor = new MyFairQueueMonitor("lock", 5000L);
				Thread monitorThread = new Thread(CommonHelper.queueMonitor);
				monitorThread.setName("QueueMonitor");
				monitorThread.start();

			}

			if (CommonHelper.queueManager == null) {
				// start the queue manager thread
				CommonHelper.queueManager = new MyFairQueueManager(CommonHelper.getDBManager(getApplicationContext()), "lock", getApplicationContext());
				Thread managerThread = new Thread(CommonHelper.queueManager);
				managerThread.setName("QueueManager");
				managerThread.start();

			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		try {
			currentQuestion = null;
			// Only the activity fields and lastPageNumber are reset here. The rest of the
			// QnAManager state is cleared by the paths that finish or abandon the questionnaire.
			QnAManager.lastPageNumber = 0;
			scanID = null;

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.gc();
		super.onDestroy();
	}

}
