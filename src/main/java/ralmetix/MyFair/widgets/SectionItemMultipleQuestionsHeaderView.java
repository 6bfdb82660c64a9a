/*
 * Builds a header row for a grid of questions: the layout's name column plus one centred gray
 * label per question name, all added to a TableRow. The name column takes a third of the width and
 * the questions split the rest equally. All labels share one LayoutParams object, so the layout
 * listener can resize every question column by changing that single width.
 */
package ralmetix.MyFair.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ralmetix.MyFair.R;

public class SectionItemMultipleQuestionsHeaderView extends LinearLayout {
    private TableRow itemValuesGroup;
    private String[] questionNames;

    public SectionItemMultipleQuestionsHeaderView(Context context, String[] questionNames) {
        super(context);
        this.questionNames = questionNames;
        inflate(context, R.layout.section_item_multiple_values_view, this);
        this.initSectionItemView();
    }

    public SectionItemMultipleQuestionsHeaderView(Context context, AttributeSet attrs, String[] questionNames) {
        super(context, attrs);
        this.questionNames = questionNames;
        inflate(context, R.layout.section_item_multiple_values_view, this);
        this.initSectionItemView();
    }

    /**
     * questionNames must be non-null and non-empty: with zero names the integer division throws
     * ArithmeticException.
     */
    private void initSectionItemView() {
        this.itemValuesGroup = (TableRow)findViewById(R.id.itemValuesContainer);

        float layout_weight = 0.75f;
        final int questionsCount = this.questionNames.length;
        // the name column takes a third of the row, the questions share the rest
        int width = (this.itemValuesGroup.getWidth() - ((this.itemValuesGroup.getWidth()) / 3)) / questionsCount;

        findViewById(R.id.itemName).getLayoutParams().width = (this.itemValuesGroup.getWidth()) / 3;

        // The weight lets the row stretch the labels into any leftover space.
        final TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(width, TableRow.LayoutParams.WRAP_CONTENT, layout_weight);

        TextView plainText;
        for (String questionName : this.questionNames) {
            plainText = new TextView(this.getContext());
            plainText.setLayoutParams(layoutParams);
            plainText.setText(questionName);
            plainText.setTextColor(this.getContext().getResources().getColor(R.color.disabled_gray));
            plainText.setGravity(Gravity.CENTER);
            this.itemValuesGroup.addView(plainText);
        }

        // the row has no width until it is laid out, so size the columns once it has one
        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Widths come from this view's own bounds. An unchanged width returns early, which
                // keeps requestLayout from setting off another pass. For a width of 900 pixels,
                // the name column gets 300 and three questions get 200 each.
                int rowWidth = right - left;
                if (rowWidth == oldRight - oldLeft) {
                    return;
                }
                findViewById(R.id.itemName).getLayoutParams().width = rowWidth / 3;
                layoutParams.width = (rowWidth - (rowWidth / 3)) / questionsCount;
                itemValuesGroup.requestLayout();
            }
        });
    }
}
