/*
 * Shows one named item with an integer field: each edit of the EditText is parsed and reported as
 * an Integer, or null, to the item-value listener, and setValue writes a number back as text. The
 * view itself is the TextWatcher, registered in initSectionItemView.
 */
package ralmetix.MyFair.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralmetix.MyFair.R;

public class SectionItemNumericView extends LinearLayout implements TextWatcher, ISectionItemView<Integer> {
	private String itemName = "";
	private TextView itemNameField;
	private EditText itemValueField;
	private IOnItemValueSelectedListener itemValueSelectedListener;
	
	public SectionItemNumericView(Context context, AttributeSet attrs, int defStyle, IOnItemValueSelectedListener<?> itemValueSelectedListener) {
		super(context, attrs);
		inflate(context, R.layout.section_item_numeric_view, this);
		this.initSectionItemView();
		// Assigned after initSectionItemView, so a report fired during setup finds no listener and
		// is dropped.
		this.itemValueSelectedListener = itemValueSelectedListener;
	}
	
	public SectionItemNumericView(Context context, AttributeSet attrs, IOnItemValueSelectedListener<?> itemValueSelectedListener) {
		super(context, attrs);
		inflate(context, R.layout.section_item_numeric_view, this);
		this.initSectionItemView();
		this.itemValueSelectedListener = itemValueSelectedListener;
	}
	
	public SectionItemNumericView(Context context, IOnItemValueSelectedListener<?> itemValueSelectedListener) {
		super(context);
		inflate(context, R.layout.section_item_numeric_view, this);
		this.initSectionItemView();
		this.itemValueSelectedListener = itemValueSelectedListener;
	}
	
	private void initSectionItemView() {
		this.itemNameField = (TextView)this.findViewById(R.id.itemName);
		this.itemValueField = (EditText)this.findViewById(R.id.itemValue);
		this.itemValueField.addTextChangedListener(this);
	}
	
	public String getItemName() {
		return itemName;
	}
	
	public void setItemName(String itemName) {
		this.itemName = itemName;
		this.itemNameField.setText((itemName == null) ? "" : itemName);
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		if(s == null) return;
		// Blank text reports null, so clearing the field removes the recorded value.
		if(s.toString().trim().equalsIgnoreCase("")) {
			this.onValueChanged(null);
			return;
		}
		try {
			// Integer.valueOf rejects surrounding spaces and out-of-range numbers, so " 5" or
			// "3000000000" reports null rather than a number.
			this.onValueChanged(Integer.valueOf(s.toString()));
		} catch(Exception ex) {
			this.onValueChanged(null);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }

	@Override
	public void onValueChanged(Integer value) {
		if(this.itemValueSelectedListener != null) {
			this.itemValueSelectedListener.onItemValueSelected(value, this);
		}
	}

	@Override
	public void setValue(Integer value) {
		// setText fires afterTextChanged, so the listener receives the value it was just given, or
		// null when the field is emptied.
		if(value != null) {
			this.itemValueField.setText(value.toString());
		} else {
			this.itemValueField.setText("");
		}
	}
	
}
