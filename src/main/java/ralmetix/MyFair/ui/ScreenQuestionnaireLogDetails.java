package ralmetix.MyFair.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.R;
import ralmetix.MyFair.model.AnswerSetItem;
import ralmetix.MyFair.model.Question;
import ralmetix.MyFair.model.QuestionnaireItem;
import ralmetix.MyFair.model.QuestionnaireLogDetailsInfo;
import ralmetix.MyFair.model.SkippedQuestion;
import ralmetix.Questionnaires.QnAManager;
import ralmetix.Questionnaires.adapters.QuestionnaireLogDetailsAdapter;

import java.util.Arrays;
import java.util.UUID;
import java.util.Vector;

/**
 * The answers of one answer set. As the summary of a just completed questionnaire
 * (EXTRA_BY_OLD_QUESTIONNAIRES false) they come from the local database: a tap on a row returns
 * 11 with the question to edit, Continue leads to ScreenSubmitQuestionnaire. For a logged set
 * (true) they come from the server, and a tap on a photo opens its thumbnails.
 */
public class ScreenQuestionnaireLogDetails extends ListActivity {

	public static final String EXTRA_BY_OLD_QUESTIONNAIRES = "EXTRA_BY_OLD_QUESTIONNAIRES";
	public static final String EXTRA_COMPLETION_DATE = "EXTRA_COMPLETION_DATE";
	private static final int REQUEST_SUBMIT_QUESTIONNAIRE = 1;

	private boolean fromLog;
	private UUID answerSetID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.formquestionnairelogdetails);

		fromLog = getIntent().getBooleanExtra(EXTRA_BY_OLD_QUESTIONNAIRES, false);
		answerSetID = fromLog ? (UUID) getIntent().getSerializableExtra(ScreenQuestionnaireLog.EXTRA_ANSWERSET_ID)
				: CommonHelper.currentAnswerSet.getAnswerSetID();
		((TextView) findViewById(R.id.lblSurveyTitle)).setText(fromLog ? getIntent().getStringExtra(ScreenQuestionnaireLog.EXTRA_SURVEY_NAME)
				: QnAManager.getCurrentQuestionnaire().getTitle());

		View btnContinue = findViewById(R.id.btnContinue);
		btnContinue.setVisibility(fromLog ? View.GONE : View.VISIBLE);
		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitAnswers();
			}
		});

		new AnswersFetcher().execute();
	}

	private class AnswersFetcher extends AsyncTask<Void, Void, Vector<QuestionnaireLogDetailsInfo>> {
		private Exception error;

		@Override
		protected Vector<QuestionnaireLogDetailsInfo> doInBackground(Void... params) {
			try {
				Vector<AnswerSetItem> answers = fromLog
						? QnAManager.GetQuestionnaireLogDetails(answerSetID, CommonHelper.CompanyID, CommonHelper.getSelectedEvent().getActivationCode().getActivationCode())
						: new Vector<AnswerSetItem>(Arrays.asList(CommonHelper.getAnswersFromDB(answerSetID)));
				return QnAManager.processLogAnswerElements(answers);
			} catch (Exception ex) {
				ex.printStackTrace();
				error = ex;
				return null;
			}
		}

		@Override
		protected void onPostExecute(Vector<QuestionnaireLogDetailsInfo> result) {
			if (result != null)
				setListAdapter(new QuestionnaireLogDetailsAdapter(ScreenQuestionnaireLogDetails.this, result, fromLog));
			else
				Toast.makeText(getApplicationContext(), error != null ? getString(R.string.OPERATION_SERVICE_FAILURE) : getString(R.string.NO_ANSWERS_FOUND), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (fromLog)
			return;
		// The manager reopens this question in edit mode; EXTRA_SECTION must be there even when
		// the question is not in a section.
		QuestionnaireLogDetailsInfo info = (QuestionnaireLogDetailsInfo) getListAdapter().getItem(position);
		QnAManager.setQuestionnaireEditRootID(info.getQuestion().getiD());
		Intent edit = new Intent();
		edit.putExtra(ScreenQuestionnaireManager.EXTRA_QUESTION_INFO, info.getQuestion());
		edit.putExtra(ScreenQuestionnaireManager.EXTRA_SECTION, info.getSection());
		setResult(ScreenQuestionnaireManager.RESULT_CODE_SUMMARY_EDIT, edit);
		finish();
	}

	/**
	 * Items off the branch path lose their answers and are reported as skipped, as the manager
	 * does when it submits itself.
	 */
	private void submitAnswers() {
		Vector<SkippedQuestion> skipped = new Vector<SkippedQuestion>();
		if (Boolean.TRUE.equals(QnAManager.getCurrentQuestionnaire().getHasBranching()) && QnAManager.getBreadcrumbList().size() > 0) {
			for (int i = 0; i < QnAManager.InitiallyFetchedQuestionnaire.size(); i++) {
				QuestionnaireItem qItem = QnAManager.InitiallyFetchedQuestionnaire.elementAt(i);
				if (QnAManager.getBreadcrumbList().get(i) == null && !(qItem instanceof Question && ((Question) qItem).getIsCategoryLeaf())) {
					qItem.setAnswerOfQuestion(null);
					skipped.add(qItem instanceof Question ? new SkippedQuestion(null, qItem.getID()) : new SkippedQuestion(qItem.getID(), null));
				}
			}
		}
		Intent submit = new Intent(this, ScreenSubmitQuestionnaire.class);
		submit.putExtra(EXTRA_COMPLETION_DATE, getIntent().getSerializableExtra(EXTRA_COMPLETION_DATE));
		submit.putExtra(ScreenQuestionnaireManager.EXTRA_SCAN_ID, getIntent().getSerializableExtra(ScreenQuestionnaireManager.EXTRA_SCAN_ID));
		submit.putExtra(ScreenSubmitQuestionnaire.EXTRA_SKIPPED_QUESTIONS, skipped.toArray(new SkippedQuestion[0]));
		startActivityForResult(submit, REQUEST_SUBMIT_QUESTIONNAIRE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SUBMIT_QUESTIONNAIRE && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * onClick of a row's photo: the answer's thumbnails as the server holds them.
	 */
	public void showPhoto(View v) {
		QuestionnaireLogDetailsInfo info = (QuestionnaireLogDetailsInfo) getListAdapter().getItem(getListView().getPositionForView(v));
		Intent preview = new Intent(this, ScreenImagePreview.class);
		preview.putExtra(ScreenImagePreview.EXTRA_ANSWERSET_ID, answerSetID);
		preview.putExtra(ScreenImagePreview.EXTRA_QUESTION_ID, info.getQuestion().getiD());
		preview.putExtra(ScreenImagePreview.EXTRA_QUESTION_TITLE, info.getQuestion().getText());
		startActivity(preview);
	}
}
