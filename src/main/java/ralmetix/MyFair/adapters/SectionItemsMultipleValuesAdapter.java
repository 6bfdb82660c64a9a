/*
 * Shows items that each hold several answers, one SectionItemMultipleValuesView per row configured
 * by the shared question properties. getView tags the row with its ItemWithMultipleValues and
 * loads its values and text. The row reports edits through the three-argument onItemValueSelected,
 * which writes the value into the tagged item at the given position.
 */
package ralmetix.MyFair.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import ralmetix.MyFair.QuestionProperties;
import ralmetix.MyFair.model.ItemWithMultipleValues;
import ralmetix.MyFair.widgets.IOnItemValueSelectedListener;
import ralmetix.MyFair.widgets.ISectionItemMultipleValuesView;
import ralmetix.MyFair.widgets.SectionItemMultipleValuesView;

import java.util.List;

public class SectionItemsMultipleValuesAdapter extends ArrayAdapter<ItemWithMultipleValues> implements IOnItemValueSelectedListener {

	private QuestionProperties[] questionProperties;

	public SectionItemsMultipleValuesAdapter(Context context, ItemWithMultipleValues[] items, QuestionProperties[] questionProperties) {
		super(context, 0, 0, items);
		this.questionProperties = questionProperties;
	}

	public SectionItemsMultipleValuesAdapter(Context context,	List<ItemWithMultipleValues> items, QuestionProperties[] questionProperties) {
		super(context, 0, 0, items);
		this.questionProperties = questionProperties;
	}


	/**
	 * Neither argument is stored, so questionProperties stays null and row views built later
	 * receive null.
	 */
	public SectionItemsMultipleValuesAdapter(Context context, int[] questionTypes, Integer[] topN) {
		super(context, 0, 0);

	}


	@Override
	public int getItemViewType(int position) {
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView == null) {
			convertView = new SectionItemMultipleValuesView(getContext(), this, questionProperties);
		}
		convertView.setTag(getItem(position));
		((ISectionItemMultipleValuesView)convertView).setValues(getItem(position).getValues());
		((ISectionItemMultipleValuesView)convertView).setItemName(getItem(position).getText());
		return convertView;
	}

	/**
	 * Values without a position are ignored here.
	 */
	@Override
	public void onItemValueSelected(Object value, View v) {

	}

	@Override
	public void onItemValueSelected(Object value, View v, int valuePosition) {

		ItemWithMultipleValues item =  (ItemWithMultipleValues)v.getTag();
		// valuePosition selects which of the item's values is replaced.
		item.setValueAt(value, valuePosition);
	}

}
