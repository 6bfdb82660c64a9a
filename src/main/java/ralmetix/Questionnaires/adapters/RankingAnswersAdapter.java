/*
 * Feeds a vector of ranking answers to a list in which each row pairs an answer title with a
 * spinner of rank choices, and writes the user's choices back into that vector. getView builds the
 * spinner values ("..." then 1 to maxRank) and preselects the stored rank. RankingItemView reports
 * selections to onSpinnerValueSelected, which finds the answer by ID and updates its rank.
 * getRankedAnswers returns the same vector, so callers read the ranks set through the spinners.
 */
package ralmetix.Questionnaires.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ralmetix.MyFair.IActionListener;
import ralmetix.MyFair.model.OptionalAnswer;
import ralmetix.MyFair.model.RankingOptionalAnswer;
import ralmetix.Questionnaires.widgets.RankingItemView;

import java.util.UUID;
import java.util.Vector;

public class RankingAnswersAdapter extends BaseAdapter implements IActionListener{
	private Context context;
	private Vector<RankingOptionalAnswer> rankedAnswers;
	private int maxRank;
	
	public RankingAnswersAdapter(Context context, Vector<RankingOptionalAnswer> answers, int maxRank)
	{
		this.context = context;
		rankedAnswers = answers;
		this.maxRank = maxRank;
	}
	
	public Vector<RankingOptionalAnswer> getRankedAnswers()
	{
		return rankedAnswers;
	}
	
	public int getCount() {
		return rankedAnswers.size();
	}

	public RankingOptionalAnswer getItem(int position) {
		return rankedAnswers.elementAt(position);
	}

	/**
	 * Every row reports id 0, so item ids cannot tell rows apart.
	 */
	public long getItemId(int position) {
		return 0;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		OptionalAnswer opAnswer = this.rankedAnswers.elementAt(position).getOptionalAnswer();
		
		RankingItemView itemView = null;
		if(convertView == null)
			itemView = new RankingItemView(context, this);
		else
			itemView = (RankingItemView)convertView;
		
		itemView.setItemName(opAnswer.getTitle());
		itemView.setOptionalAnswerID(opAnswer.getID());
		
		//values of the spinner
		Vector<String> values = new Vector<String>();
		// Index 0 holds the "..." placeholder, so rank n sits at index n; with maxRank 3 the
		// values are "...", "1", "2", "3".
		values.add("...");
		
		// Stays 0, the placeholder, unless the stored rank equals one of the numeric values below,
		// so a rank of 0 or above maxRank shows "...".
		int spinnerValueIndex = 0;
		for(int i = 1; i <= maxRank; i++)
		{
			String value = String.valueOf(i);
			values.add(value);
		}
		
		//set spinner items
		itemView.setSpinnerData(values.toArray(new String[0]));
		
		//check if there's already a selected value
		for(String in : values)
		{
			if(!in.equalsIgnoreCase("..."))
			{
				if(this.rankedAnswers.elementAt(position).getRankValue() == Integer.parseInt(in))
				{
					spinnerValueIndex = values.indexOf(in);
				}
			}
		}
		
		// Changing the selection here can fire the spinner's listener, which passes the value back
		// through onSpinnerValueSelected.
		itemView.getSpinRanking().setSelection(spinnerValueIndex);
		
		return itemView;
	}

	public void onSpinnerValueSelected(String value, UUID optionalAnswerID) 
	{
		//identify the choosen answer
		for(RankingOptionalAnswer answer : this.rankedAnswers)
		{
			// IDs are compared as strings ignoring case, and every answer with a matching ID is
			// updated, not only the first.
			if(answer.getOptionalAnswer().getID().toString().equalsIgnoreCase(optionalAnswerID.toString()))
			{
				// The placeholder maps to rank 0, the same value getView shows as unranked.
				if(value.equalsIgnoreCase("..."))
					answer.setRankValue(0);
				else
					answer.setRankValue(Integer.parseInt(value));
			}
		}
	}
}
