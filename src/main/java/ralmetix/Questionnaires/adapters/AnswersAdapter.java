/*
 * Adapts an array of OptionalAnswer items into list rows, reusing a recycled AnswerView when one
 * is given and otherwise building one from the layout resource passed to the constructor, then
 * showing the item's title.
 */
package ralmetix.Questionnaires.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ralmetix.MyFair.model.OptionalAnswer;
import ralmetix.Questionnaires.widgets.AnswerView;

public class AnswersAdapter extends ArrayAdapter<OptionalAnswer>{
	int			inflateResource;

	public AnswersAdapter(Context context, OptionalAnswer[] answers, int resourceID) {
		// The row resource passed to ArrayAdapter is 0 because getView builds each row itself from
		// inflateResource.
		super(context, 0, answers);
		inflateResource = resourceID;
	}
	
	public View getView(int position, View convertView, ViewGroup parent){
		AnswerView		av = null;
		try{
			if(convertView == null)
				av = new AnswerView(getContext(), inflateResource);
			else
				av = (AnswerView)convertView;
			// If construction, the cast or the title lookup throws, the trace is printed and av is
			// returned as it stands, which is null when the failure came before it was assigned.
			av.setAnswerTitle(getItem(position).getTitle());
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return av;
	}
}
