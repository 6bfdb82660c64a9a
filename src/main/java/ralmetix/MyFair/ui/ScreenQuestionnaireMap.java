/*
 * Builds a flat navigation list from the questionnaire held in
 * QnAManager.InitiallyFetchedQuestionnaire and returns the entry the user picks. A background task
 * walks the top-level items. Each section adds an entry for itself, then one per question, each
 * carrying the section's ID and title. A top-level question adds an entry with no section info. A
 * tap returns the chosen entry to the caller.
 */
package ralmetix.MyFair.ui;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import ralmetix.AndroidHelper.DisplayablesHelper;
import ralmetix.MyFair.R;
import ralmetix.MyFair.model.Info;
import ralmetix.MyFair.model.Question;
import ralmetix.MyFair.model.QuestionnaireItem;
import ralmetix.MyFair.model.QuestionnaireMapItem;
import ralmetix.MyFair.model.Section;
import ralmetix.Questionnaires.QnAManager;
import ralmetix.Questionnaires.adapters.QuestionnaireMapAdapter;

import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class ScreenQuestionnaireMap extends ListActivity {
	
	public static final int RESULT_QUESTION_SELECTED = 88;
	public static final String EXTRA_QUESTIONNAIRE_MAPPING_INFO = "EXTRA_QUESTIONNAIRE_MAPPING_INFO";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.questions_map_layout);
		QuestionnaireMapSetter qMappingTask = new QuestionnaireMapSetter();
		qMappingTask.execute();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		QuestionnaireMapItem item  = (QuestionnaireMapItem) getListAdapter().getItem(position);
		Intent mappingIntent = new Intent();
		mappingIntent.putExtra(EXTRA_QUESTIONNAIRE_MAPPING_INFO, item);
		// -1 is the value of Activity.RESULT_OK, so callers see a normal success with the item in
		// EXTRA_QUESTIONNAIRE_MAPPING_INFO.
		setResult(-1, mappingIntent);
		this.finish();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 10:
				dialog = DisplayablesHelper.createProgressDialog(ScreenQuestionnaireMap.this, 
						getString(R.string.PROGRESS_DIALOG_QUESTIONS_MAP_TITLE), 
						getString(R.string.PROGRESS_DIALOG_QUESTIONS_MAP_PROMPT), true);
				break;
		}
		return dialog;
	}
	
	private class QuestionnaireMapSetter extends AsyncTask<Void, Void, List<QuestionnaireMapItem>>{
		@Override
		protected void onPreExecute() {
			showDialog(10);
			super.onPreExecute();
		}
		@Override
		protected List<QuestionnaireMapItem> doInBackground(Void... params) {
			
			try {
				List<QuestionnaireMapItem> result = null;
				// With no questionnaire loaded, result stays null. onPostExecute then sets no
				// adapter and the list stays empty.
				if(QnAManager.InitiallyFetchedQuestionnaire != null){
					result = new Vector<QuestionnaireMapItem>();
					Section section = null;
					for(QuestionnaireItem questItem: QnAManager.InitiallyFetchedQuestionnaire){
						if(questItem instanceof Section){
							section = (Section)questItem;
							QuestionnaireMapItem sMapItem = new QuestionnaireMapItem(
									new Info<UUID>(questItem.getID(), section.getTitle()), null, questItem.getPosition());
								result.add(sMapItem);
									Question[] sectionQuestions = section.getQuestions();
									if(sectionQuestions != null && sectionQuestions.length > 0){
										for(Question question: sectionQuestions){
											
											QuestionnaireMapItem sqMapItem = new QuestionnaireMapItem(
													new Info<UUID>(questItem.getID(), section.getTitle()), question, question.getPosition());
											result.add(sqMapItem);
										}
									}
						}else if(questItem instanceof Question){
							QuestionnaireMapItem qMapItem = new QuestionnaireMapItem(null,
									(Question)questItem, questItem.getPosition());
							result.add(qMapItem);	
						}
					}
				}
				return result;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(List<QuestionnaireMapItem> result) {
			// The dialog is removed before the null check, so it closes even when building the
			// list failed.
			removeDialog(10);
			if(result != null)
				setListAdapter(new QuestionnaireMapAdapter(getApplicationContext(), 0, result));
		}
	}
}
