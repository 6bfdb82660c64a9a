/*
 * Binds a list of questionnaire map entries to reusable row views and picks, for each entry,
 * whether its row shows a standalone question, a section heading or a question indented inside a
 * section. getView fetches the item, reuses or creates a QuestionnaireItemView and sets its
 * position number. It then chooses one of three styles from which of section info and question are
 * present.
 */
package ralmetix.Questionnaires.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ralmetix.MyFair.model.QuestionnaireMapItem;
import ralmetix.Questionnaires.widgets.QuestionnaireItemView;

import java.util.List;

public class QuestionnaireMapAdapter extends ArrayAdapter<QuestionnaireMapItem>{

	public QuestionnaireMapAdapter(Context context, int textViewResourceId, List<QuestionnaireMapItem> objects) {
		super(context, textViewResourceId, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		QuestionnaireItemView qView = null;
		try
		{
			QuestionnaireMapItem qItem = this.getItem(position);	
			
			// Rows passed back by the list are reused, and the cast relies on the list only
			// recycling views this adapter created.
			if(convertView == null)
				qView = new QuestionnaireItemView(getContext());
			else
				qView = (QuestionnaireItemView)convertView;
			
			qView.setQuestionPosition(qItem.getPosition());
			
			// An entry with neither section info nor a question matches no branch. Its row gets
			// the position number but keeps the title, indent and colours it already had.
			if(qItem.getSectionInfo() == null && qItem.getQuestion() != null)
			{
				//this is a question without section
				qView.setQuestionTitle(qItem.getQuestion().getTitle());
				qView.setQuestionInSection(false);
				qView.setTextColor(false);
			}
			else if(qItem.getSectionInfo() != null && qItem.getQuestion() == null)
			{
				//this is a section title
				qView.setQuestionTitle(qItem.getSectionInfo().getText());
				qView.setQuestionInSection(false);
				qView.setTextColor(true); //change the text color to indicate a section
			}
			else if(qItem.getSectionInfo() != null && qItem.getQuestion() != null)
			{
				//this is a question inside a section
				qView.setQuestionTitle(qItem.getQuestion().getTitle());
				qView.setQuestionInSection(true);
				qView.setTextColor(false);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return qView;
	}
}
