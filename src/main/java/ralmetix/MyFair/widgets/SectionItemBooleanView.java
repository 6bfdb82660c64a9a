/*
 * Presents one yes/no question as a label with a checkbox and reports every change through
 * IOnItemValueSelectedListener. A change can come from a tap on the box, a click anywhere on the
 * row (which toggles the box) or setValue. Each one flows through onCheckedChanged to
 * onValueChanged and on to the listener's two-argument callback, with this view as the item.
 */
package ralmetix.MyFair.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralmetix.MyFair.R;

public class SectionItemBooleanView extends RelativeLayout implements ISectionItemView<Boolean>, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private TextView itemNameField;
    private CheckBox itemValueField;
    private String itemName = "";

    /**
     * May be null, in which case changes are not reported.
     */
    private IOnItemValueSelectedListener itemValueSelectedListener;

    public SectionItemBooleanView(Context context, AttributeSet attrs, int defStyle, IOnItemValueSelectedListener<?> itemValueSelectedListener) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.section_item_boolean_view, this);
        this.initSectionItemView();
        this.itemValueSelectedListener = itemValueSelectedListener;
    }
    public SectionItemBooleanView(Context context, AttributeSet attrs,  IOnItemValueSelectedListener<?> itemValueSelectedListener) {
        super(context, attrs);
        inflate(context, R.layout.section_item_boolean_view, this);
        this.initSectionItemView();
        this.itemValueSelectedListener = itemValueSelectedListener;
    }

    public SectionItemBooleanView(Context context, IOnItemValueSelectedListener<?> itemValueSelectedListener) {
        super(context);
        inflate(context, R.layout.section_item_boolean_view, this);
        this.initSectionItemView();
        this.itemValueSelectedListener = itemValueSelectedListener;
    }

    /**
     * The checkbox listener is wired here, so constructors must call this after inflate. The
     * listener field is set afterwards, which works because nothing fires until the box changes.
     */
    private void initSectionItemView() {
        this.itemNameField = (TextView)findViewById(R.id.itemName);
        this.itemValueField = (CheckBox)findViewById(R.id.itemValue);
        this.itemValueField.setOnCheckedChangeListener(this);
        this.setOnClickListener(this);
    }

    public String getItemName() {
        return itemName;
    }

    /**
     * getItemName returns the stored value as given, possibly null, while the label shows empty
     * text for null.
     */
    public void setItemName(String itemName) {
        this.itemName = itemName;
        this.itemNameField.setText(itemName != null ? itemName : "");
    }

    public void onValueChanged(Boolean value) {
        if(this.itemValueSelectedListener != null)
            this.itemValueSelectedListener.onItemValueSelected(value, this);
    }

    /**
     * CompoundButton notifies only when the state actually changes, so setting a different value
     * here also reaches the listener. Null is treated as unchecked.
     */
    public void setValue(Boolean value) {
        if(value != null)
            this.itemValueField.setChecked(value.booleanValue());
        else
            this.itemValueField.setChecked(false);
    }

    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        this.onValueChanged(Boolean.valueOf(isChecked));
    }

    @Override
    public void onClick(View view) {
        this.itemValueField.toggle();
    }
}
