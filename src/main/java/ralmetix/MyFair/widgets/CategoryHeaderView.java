/*
 * Inflates the category header layout into this LinearLayout and caches its header TextView once
 * in the constructor; setHeader then replaces that view's text.
 */
package ralmetix.MyFair.widgets;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralmetix.MyFair.R;

public class CategoryHeaderView extends LinearLayout {
    private TextView txtHeader;

    public CategoryHeaderView(Context context) {
        super(context);
        inflate(getContext(), R.layout.category_header, this);
        txtHeader = (TextView) findViewById(R.id.txtHeader);
    }

    public void setHeader(String header) {
        txtHeader.setText(header);
    }
}
