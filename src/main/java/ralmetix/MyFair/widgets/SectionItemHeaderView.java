/*
 * Shows a question title as a section header. Both constructors store the name before inflating,
 * because initSectionItemView copies it into the layout's itemValue text view. The title is set
 * once and not updated afterwards.
 */
package ralmetix.MyFair.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralmetix.MyFair.R;

public class SectionItemHeaderView extends RelativeLayout {
    private TextView questionTitle;
    private String questionName;

    public SectionItemHeaderView(Context context, String questionName) {
        super(context);
        this.questionName = questionName;
        inflate(context, R.layout.section_item_header_view, this);
        this.initSectionItemView();
    }

    public SectionItemHeaderView(Context context, AttributeSet attrs, String questionName) {
        super(context, attrs);
        this.questionName = questionName;
        inflate(context, R.layout.section_item_header_view, this);
        this.initSectionItemView();
    }

    /**
     * A null name shows as empty text.
     */
    private void initSectionItemView() {
        this.questionTitle = (TextView)findViewById(R.id.itemValue);
        this.questionTitle.setText(this.questionName);
    }
}
