/*
 * Shows one named item with a free-text field and reports the field's full text to the item-value
 * listener after every edit; setValue writes text in, which is reported back the same way. The
 * view is its own TextWatcher, registered in initSectionItemView and kept only while the view is
 * attached to a window.
 */
package ralmetix.MyFair.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralmetix.MyFair.R;

public class SectionItemTextView extends RelativeLayout implements TextWatcher, ISectionItemView<String> {
	private String itemName = "";
	private TextView itemNameField;
	private EditText itemValueField;
	private IOnItemValueSelectedListener itemValueSelectedListener;
	
	public SectionItemTextView(Context context, AttributeSet attrs, int defStyle, IOnItemValueSelectedListener<?> itemValueSelectedListener) {
		super(context, attrs, defStyle);
		inflate(context, R.layout.section_item_text_view, this);
		this.initSectionItemView();
		this.itemValueSelectedListener = itemValueSelectedListener;
	}
	
	public SectionItemTextView(Context context, AttributeSet attrs, IOnItemValueSelectedListener<?> itemValueSelectedListener) {
		super(context, attrs);
		inflate(context, R.layout.section_item_text_view, this);
		this.initSectionItemView();
		this.itemValueSelectedListener = itemValueSelectedListener;
	}

	public SectionItemTextView(Context context, IOnItemValueSelectedListener<?> itemValueSelectedListener) {
		super(context);
		inflate(context, R.layout.section_item_text_view, this);
		this.initSectionItemView();
		this.itemValueSelectedListener = itemValueSelectedListener;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// initSectionItemView already added the watcher, so removing it before adding keeps a
		// single registration; without the removal each edit would be reported twice after the
		// first attach.
		if(this.itemValueField != null) {
			this.itemValueField.removeTextChangedListener(this);
			this.itemValueField.addTextChangedListener(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Stops reports once the view leaves the window; onAttachedToWindow adds the
		// watcher again, so edits after a later reattach are reported.
		if(this.itemValueField != null) this.itemValueField.removeTextChangedListener(this);
		super.onDetachedFromWindow();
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
		// Reports the text even when it is empty, so clearing the field sends "" rather than null.
		this.onValueChanged(s.toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) { }

	@Override
	public void onValueChanged(String value) {
		if(this.itemValueSelectedListener != null) this.itemValueSelectedListener.onItemValueSelected(value, this);
	}

	@Override
	public void setValue(String value) {
		// A null value is written as "", and setText fires afterTextChanged, so the listener then
		// receives "" rather than null.
		if(value != null) {
			this.itemValueField.setText(value);
		} else {
			this.itemValueField.setText("");
		}
	}
	
}
