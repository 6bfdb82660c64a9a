/*
 * Renders survey items as input rows whose widget depends on the question type, and collects the
 * answers back into the items. getView picks a row view for the type, tags it with its
 * ItemWithValue and loads the current value and text. The row then calls onItemValueSelected on
 * this adapter, which finds the item through the tag and stores the chosen value.
 */
package ralmetix.MyFair.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ralmetix.MyFair.model.ItemWithValue;
import ralmetix.MyFair.widgets.IOnItemValueSelectedListener;
import ralmetix.MyFair.widgets.ISectionItemView;
import ralmetix.MyFair.widgets.SectionItemBooleanView;
import ralmetix.MyFair.widgets.SectionItemNumericView;
import ralmetix.MyFair.widgets.SectionItemRankingView;
import ralmetix.MyFair.widgets.SectionItemTextView;

import java.util.List;

public class SectionItemsAdapter extends ArrayAdapter<ItemWithValue<?>> implements IOnItemValueSelectedListener{

	private int questionType;
	private Integer topN;
	public SectionItemsAdapter(Context context,	ItemWithValue<?>[] items, int questionType, Integer topN) {
		super(context, 0, 0, items);
		this.questionType = questionType;
		this.topN = topN;
	}


	public SectionItemsAdapter(Context context,	List<ItemWithValue<?>> items, int questionType, Integer topN) {
		super(context, 0, 0, items);
		this.questionType = questionType;
		this.topN = topN;
	}
	
	public SectionItemsAdapter(Context context, int questionType, Integer topN) {
		super(context, 0, 0);
		this.questionType = questionType;
		this.topN = topN;
	}
	




	@Override
	public int getItemViewType(int position) {
		// A type of -1 equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so the list does not recycle
		// these rows.
		return -1;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView == null) {
			switch (questionType)
			{
			case 10: // text
				convertView = new SectionItemTextView(getContext(), this);
				break;
			case 20: // numeric
				convertView = new SectionItemNumericView(getContext(), this);
				break;
			case 80: // ranking (unordered)
				// Ranking rows use a top-N of 3 here and 5 for continuous summing when none is
				// given. Salience passes topN through even when it is null.
				convertView = new SectionItemRankingView(getContext(), this, (topN != null) ? topN : 3);
				break;
			case 60: // boolean
				convertView = new SectionItemBooleanView(getContext(), this);
				break;
			case 90: // continuous summing	
				convertView = new SectionItemRankingView(getContext(), this, (topN != null) ? topN : 5);
				break;
			case 100: // salience
				convertView = new SectionItemRankingView(getContext(), this, topN);
				break;
			default: 	//text answer
				convertView = new SectionItemTextView(getContext(), this);
				break;
			}
		}

		// The tag is how onItemValueSelected maps a row back to its item, so it is reset on every
		// bind.
		convertView.setTag(getItem(position));

		((ISectionItemView)convertView).setValue(getItem(position).getValue());
		((ISectionItemView)convertView).setItemName(getItem(position).getText());

		return convertView;
	}


	/**
	 * Single-value items use the two-argument callback, so nothing is stored here.
	 */
	@Override
	public void onItemValueSelected(Object value, View v, int valuePosition) {
		
	}


	@Override
	public void onItemValueSelected(Object value, View v) {
		ItemWithValue item =  (ItemWithValue)v.getTag();
		item.setValue(value);
		
	}
}
