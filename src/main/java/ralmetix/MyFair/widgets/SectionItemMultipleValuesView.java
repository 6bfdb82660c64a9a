/*
 * Builds one row of answers for a single item: a name label followed by one cell per
 * QuestionProperties entry, where each entry's question type picks a tappable text cell, a
 * tappable numeric cell, a centered checkbox or a ranking dropdown. Each cell's listener sends its
 * value and its column index through onValueChanged to the item-value listener. setValue and
 * setValues write values back into the same cells by index through internalViews, which holds the
 * input widget of each handled column in column order. The name column is resized to a third of
 * the row width whenever the laid-out width changes.
 */
package ralmetix.MyFair.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import ralmetix.AndroidHelper.DisplayablesHelper;
import ralmetix.MyFair.QuestionProperties;
import ralmetix.MyFair.R;

import java.util.List;
import java.util.Vector;

public class SectionItemMultipleValuesView extends LinearLayout implements ISectionItemMultipleValuesView {
	private String itemName = "";
	private TextView itemNameField;
	private List<View> internalViews;
	private IOnItemValueSelectedListener itemValueSelectedListener;
	
	private TableRow itemValuesGroup;
	private QuestionProperties[] questionProperties;
	
	public SectionItemMultipleValuesView(Context context, AttributeSet attrs, IOnItemValueSelectedListener<?> itemValueSelectedListener, QuestionProperties[] questionProperties) {
		super(context, attrs);
		inflate(context, R.layout.section_item_multiple_values_view, this);
		// questionProperties must be set before initSectionItemView, which reads it to build the
		// cells; the listener is assigned afterwards, so an onValueChanged call made during
		// construction finds no listener and is dropped.
		this.questionProperties = questionProperties;
		this.initSectionItemView();
		this.itemValueSelectedListener = itemValueSelectedListener;
	}
	
	public SectionItemMultipleValuesView(Context context, IOnItemValueSelectedListener<?> itemValueSelectedListener, QuestionProperties[] questionProperties) {
		super(context);
		inflate(context, R.layout.section_item_multiple_values_view, this);
		this.questionProperties = questionProperties;
		this.initSectionItemView();
		this.itemValueSelectedListener = itemValueSelectedListener;
	}
	
	private void initSectionItemView() {
		// Holds the input widget of each handled column; setValue indexes it with the same
		// position it uses for questionProperties.
		this.internalViews = new Vector<View>();
		this.itemNameField = (TextView)this.findViewById(R.id.itemName);
		this.itemValuesGroup = (TableRow)this.findViewById(R.id.itemValuesContainer);
		float weight = 0.75f;
		int columns = this.questionProperties.length;
		// Before the first layout getWidth() returns 0, so cellwidth and the name width start at 0
		// and the 0.75 weight shares out the space; a laid-out width of 900 with 3 columns would
		// give (900 - 300) / 3 = 200. An empty questionProperties makes this integer division
		// throw ArithmeticException.
		int cellwidth = (this.itemValuesGroup.getWidth() - (this.itemValuesGroup.getWidth() / 3)) / columns;
		this.findViewById(R.id.itemName).getLayoutParams().width = (int)(this.itemValuesGroup.getWidth() / 3);
		
		for (int column = 0; column < columns; column++) {
			// Each listener captures its own final copy of the column index, so its reports carry
			// the right position.
			final int counter = column;
			TableRow.LayoutParams param = new TableRow.LayoutParams(cellwidth, LayoutParams.WRAP_CONTENT, weight);
			View customView = null;
			
			switch (this.questionProperties[column].getQuestionType()) {
				// plain text
				case 10:
					// A TextView with an edit-text background rather than an EditText; taps go to
					// the click listener below instead of typing into the cell, and any text
					// change, including one from setValue, is reported as a String.
					final TextView plainEditText = new TextView(this.getContext());
					plainEditText.setBackgroundResource(R.drawable.edit_text_holo_light);
					plainEditText.setTextColor(getResources().getColor(R.color.gray));
					plainEditText.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							onValueChanged(s.toString(), counter);
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
						
						@Override
						public void afterTextChanged(Editable s) { }
					});
					
					plainEditText.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							DisplayablesHelper.showEditTextDialog(getContext(), questionProperties[counter].getQuestionName(), "", plainEditText, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
						}
					});
					
					customView = plainEditText;
					this.internalViews.add(customView);
					break;
					
				// numeric
				case 20:
					final TextView numericEditText = new TextView(this.getContext());
					numericEditText.setBackgroundResource(R.drawable.edit_text_holo_light);
					numericEditText.setGravity(android.view.Gravity.CENTER_HORIZONTAL|android.view.Gravity.CENTER_VERTICAL);
					numericEditText.setTextColor(getResources().getColor(R.color.gray));
					numericEditText.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// Empty text reports null; non-numeric text makes Double.valueOf throw
							// and the error is only logged.
							if (s.length() == 0) {
								onValueChanged(null, counter);
								return;
							}
							try {
								// Values arrive as Double, so "12" reports 12.0; setValue later
								// shows only the integer part.
								onValueChanged(Double.valueOf(s.toString()), counter);
							} catch(Exception error) {
								error.printStackTrace();
							}
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
						
						@Override
						public void afterTextChanged(Editable s) { }
					});
					
					numericEditText.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							DisplayablesHelper.showEditTextDialog(getContext(), questionProperties[counter].getQuestionName(), "", numericEditText, InputType.TYPE_CLASS_NUMBER);
						}
					});
					
					customView = numericEditText;
					this.internalViews.add(customView);
					break;
					
				// checkbox, centered inside its own layout
				case 60:
					LinearLayout checkboxLayout = new LinearLayout(this.getContext());
					LinearLayout.LayoutParams checkboxLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					checkboxLayout.setGravity(Gravity.CENTER);
					
					CheckBox chkBox = new CheckBox(this.getContext());
					chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Reports a Boolean, the type setValue casts back to for this column.
							onValueChanged(isChecked, counter);
						}
					});
					
					checkboxLayout.addView(chkBox, checkboxLayoutParams);
					customView = checkboxLayout;
					// internalViews keeps the CheckBox itself, not its wrapper, so setValue can
					// cast the entry to CheckBox; the wrapper is what gets the cell layout params
					// and sits in the row.
					this.internalViews.add(chkBox);
					break;
					
				// ranking dropdowns: "..." followed by 1..topN
				case 80:
				case 90:
				case 100:
					Spinner spinner = new Spinner(this.getContext());
					ArrayAdapter <String> adapter = new ArrayAdapter<String>(this.getContext(), R.layout.dropdownitemlayout);
					adapter.add("...");
					
					// With topN 3 the entries are "...", "1", "2", "3", so position equals rank; a
					// topN of 0 or less leaves only the placeholder.
					for (int t = 1; t <= this.questionProperties[column].getTopN(); t++) {
						adapter.add(String.valueOf(t));
					}
					
					spinner.setAdapter(adapter);
					spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> spinner, View v, int position, long id) {
							// The placeholder reports null; any other position reports its label
							// as a number, e.g. 2.0, which is what setValue reads back.
							if(position != 0) {
								onValueChanged(Double.valueOf((String) spinner.getItemAtPosition(position)), counter);
							} else {
								onValueChanged(null, counter);	
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							onValueChanged(null, counter);
						}
					});
					
					customView = spinner;
					this.internalViews.add(customView);
					break;
			}
			
			// A question type with no case leaves customView null, so no cell is added and nothing
			// goes into internalViews for that column.
			if(customView != null) {
				customView.setLayoutParams(param);
				this.itemValuesGroup.addView(customView);
			}
			
		}
		
		// the row has no width until it is laid out, so size the name column once it has one
		addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
									   int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Acts only when the width changes, since requestLayout starts another layout
				// pass; a width of 900 gives the name 300.
				if (right - left != oldRight - oldLeft) {
					itemNameField.getLayoutParams().width = (right - left) / 3;
					itemNameField.requestLayout();
				}
			}
		});
	}
	
	public String getItemName() {
		return itemName;
	}
	
	public void setItemName(String itemName) {
		this.itemName = itemName;
		this.itemNameField.setText((itemName == null) ? "" : itemName);
	}
	
	public void setValue(Object value, int position) {
		// Positions outside internalViews are ignored, so extra entries passed to setValues are
		// skipped.
		if(position < 0 || position >= this.internalViews.size()) return;
		
		// The column's question type picks the cast; writing through setText, setChecked or
		// setSelection can fire the cell's own listener, so setValue may report the value back
		// through onValueChanged.
		switch(this.questionProperties[position].getQuestionType()) {
			case 10:
				TextView valueField1 = (TextView)this.internalViews.get(position);
				if(valueField1 != null) {
					if (value != null) {
						valueField1.setText(String.valueOf(value));
					} else {
						valueField1.setText(String.valueOf(""));
					}
				}
				
				break;
				
			case 20:
				TextView valueField = (TextView)this.internalViews.get(position); 
				if(valueField != null) {
					if (value != null) {
						// Expects a Double and shows its integer part, so 3.7 shows "3"; a value
						// of another type throws ClassCastException.
						valueField.setText(String.valueOf(((Double)value).intValue()));
					} else {
						valueField.setText(String.valueOf(""));
					}
				}
				
				break;
				
			case 60:
				// A failing cast or unboxing here is caught and ignored, leaving the checkbox as
				// it was.
				try {
					CheckBox chkBox = (CheckBox)this.internalViews.get(position);
					if(chkBox != null) {
						if (value != null) {
							chkBox.setChecked((Boolean)value);
						} else {
							chkBox.setChecked(false);
						}
						
					}
				}catch(Exception error) {}
				
				break;
				
			case 80:
			case 90:
			case 100:
				Spinner spinner = (Spinner)this.internalViews.get(position);
				
				if (value != null) {
					// The Double is matched against the labels as an integer string, so 2.0
					// becomes "2" and selects position 2; a value with no matching label leaves
					// the selection unchanged.
					String selectedValue = String.valueOf(((Double)value).intValue());
					for(int t = 0; t < spinner.getAdapter().getCount(); t++) {
						if(selectedValue.equalsIgnoreCase((String)spinner.getAdapter().getItem(t))) {
							spinner.setSelection(t);
						}
					}
				} else {
					spinner.setSelection(0);
				}
				
				break;
		}
		
	}
	
	public void setValues(Object[] values) {
		// values[v] goes to column v; a null array throws NullPointerException.
		for(int v = 0; v < values.length; v++) {
			this.setValue(values[v], v);
		}
		
	}
	
	
	/**
	 * Shared by every cell listener; forwards the value, this view and the column index, and does
	 * nothing when no listener was given.
	 */
	public void onValueChanged(Object value, int position) {
		if(this.itemValueSelectedListener != null) {
			this.itemValueSelectedListener.onItemValueSelected(value, this, position);
		}
		
	}

}
