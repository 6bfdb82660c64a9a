/*
 * Shows one named item with a rank dropdown whose entries are the integers 0 to topN. The
 * spinner's selected position is reported through onValueChanged, which turns rank 0 into null
 * before calling the item-value listener, and setValue selects a position directly.
 */
package ralmetix.MyFair.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ralmetix.MyFair.R;

public class SectionItemRankingView extends LinearLayout implements ISectionItemView<Integer>, AdapterView.OnItemSelectedListener {
	private String itemName = "";
	private TextView itemNameField;
	private Spinner itemValueField;
	private IOnItemValueSelectedListener itemValueSelectedListener;
	private ArrayAdapter<Integer> adapter;
	private int topN;
	
	public SectionItemRankingView(Context context, AttributeSet attrs, int defStyle, IOnItemValueSelectedListener<?> itemValueSelectedListener, int topN) {
		super(context, attrs);
		inflate(context, R.layout.section_item_ranking_view, this);
		// topN must be set before initSectionItemView, which builds the adapter from it.
		this.topN = topN;
		this.initSectionItemView();
		this.itemValueSelectedListener = itemValueSelectedListener;
	}
	
	public SectionItemRankingView(Context context, AttributeSet attrs, IOnItemValueSelectedListener<?> itemValueSelectedListener, int topN) {
		super(context, attrs);
		inflate(context, R.layout.section_item_ranking_view, this);
		this.topN = topN;
		this.initSectionItemView();
		this.itemValueSelectedListener = itemValueSelectedListener;
	}
	
	public SectionItemRankingView(Context context, IOnItemValueSelectedListener<?> itemValueSelectedListener, int topN) {
		super(context);
		inflate(context, R.layout.section_item_ranking_view, this);
		this.topN = topN;
		this.initSectionItemView();
		this.itemValueSelectedListener = itemValueSelectedListener;
	}
	
	private void initSectionItemView() {
		this.adapter = new ArrayAdapter<Integer>(this.getContext(), R.layout.dropdownitemlayout);
		// Entry t sits at index t, so a position is also the rank; topN 5 gives the six entries 0
		// through 5.
		for(int t = 0; t <= this.topN; t++) {
			this.adapter.add(t);
		}
		this.itemNameField = (TextView)this.findViewById(R.id.itemName);
		this.itemValueField = (Spinner)this.findViewById(R.id.itemValue);
		this.itemValueField.setAdapter(this.adapter);
		this.itemValueField.setOnItemSelectedListener(this);
	}
	
	public String getItemName() {
		return itemName;
	}
	
	public void setItemName(String itemName) {
		this.itemName = itemName;
		this.itemNameField.setText((itemName == null) ? "" : itemName);
	}

	@Override
	public void onValueChanged(Integer value) {
		// rank 0 means "no rank"
		value = value != null && value == 0 ? null : value;
		if(this.itemValueSelectedListener != null) {
			this.itemValueSelectedListener.onItemValueSelected(value, this);
		}
		
	}

	@Override
	public void setValue(Integer value) {
		if(value != null) {
			// The rank is used as the position, so it should lie between 0 and topN; a changed
			// selection can come back through onItemSelected.
			this.itemValueField.setSelection(value);
		} else {
			this.itemValueField.setSelection(0);
		}
		
	}

	@Override
	public void onItemSelected(AdapterView<?> spinner, View v, int position, long id) {
		// Position 3 reports rank 3; position 0 becomes null in onValueChanged.
		this.onValueChanged(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Reported as 0 so that onValueChanged turns it into null.
		this.onValueChanged(0);
	}
	
}
