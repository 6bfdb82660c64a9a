/*
 * Shows one row of a content list: a type icon chosen from a file extension, a display name and a
 * header marker. initialise inflates the layout once and caches its views for every setter to use.
 * setHeader switches the row between parent styling (icon hidden, header view shown, blue italic
 * text on a clear background) and child styling. setSelected reapplies the same colours and adds a
 * highlighted state for selected children, so calling it after setHeader shows selection without
 * undoing the parent or child look.
 */
package ralmetix.MyFair.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralmetix.MyFair.R;

public class ContentView extends LinearLayout {
    private ImageView imgContentType;
    private TextView txtContentName;
    private View headerView;

    public ContentView(Context context) {
        super(context);
        this.initialise();
    }

    /**
     * A failure here is only printed, not rethrown, so the cached views then stay null.
     */
    private void initialise() {
        try {
            inflate(getContext(), R.layout.content_section_view, this);
            imgContentType = (ImageView) findViewById(R.id.imgContentType);
            txtContentName = (TextView) findViewById(R.id.txtContentName);
            headerView = (View) findViewById(R.id.headerView);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Matches the extension case-insensitively and with no leading dot, so "PNG" gets
     * ic_file_image while ".png" falls through to the generic ic_file_icon. A null extension
     * leaves the current icon unchanged.
     */
    public void setFileImage(String fileExtension) {
        try {
            if (fileExtension != null) {
                int rID;

                //if contentType is Pdf
                if (fileExtension.equalsIgnoreCase("pdf"))
                    rID = R.drawable.ic_file_pdf;
                    //if contentType is Jpg
                else if (fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("jpeg") || fileExtension.equalsIgnoreCase("png") || fileExtension.equalsIgnoreCase("bmp"))
                    rID = R.drawable.ic_file_image;
                    //if contentType is Csv
                else if (fileExtension.equalsIgnoreCase("csv") || fileExtension.equalsIgnoreCase("xls") || fileExtension.equalsIgnoreCase("xlsx") || fileExtension.equalsIgnoreCase("ods"))
                    rID = R.drawable.ic_excel;
                    //if contentType is doc
                else if (fileExtension.equalsIgnoreCase("doc") || fileExtension.equalsIgnoreCase("docx") || fileExtension.equalsIgnoreCase("odt"))
                    rID = R.drawable.ic_doc;
                    //if contentType is txt
                else if (fileExtension.equalsIgnoreCase("txt"))
                    rID = R.drawable.ic_text;
                    //if content is url
                else if (fileExtension.equalsIgnoreCase("url"))
                    rID = R.drawable.ic_url;
                else if (fileExtension.equalsIgnoreCase("mp4") || fileExtension.equalsIgnoreCase("avi") || fileExtension.equalsIgnoreCase("mkv") || fileExtension.equalsIgnoreCase("mpeg"))
                    rID = R.drawable.ic_movie;
                else
                    rID = R.drawable.ic_file_icon;


                this.imgContentType.setImageResource(rID);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null name keeps whatever text the row already showed.
     */
    public void setDisplayName(String displayName) {
        if (displayName != null) {
            txtContentName.setText(displayName);
        }
    }

    public void setHeader(boolean isParent) {
        if (isParent) {
            imgContentType.setVisibility(View.GONE);
            headerView.setVisibility(View.VISIBLE);
            // getChildAt(0) is the first view added by inflating the layout; colour 0 gives it a
            // fully transparent background.
            getChildAt(0).setBackgroundColor(0);
            txtContentName.setTextColor(getResources().getColor(R.color.reader_blue));
            txtContentName.setTypeface(null, Typeface.ITALIC);
        } else {
            imgContentType.setVisibility(View.VISIBLE);
            headerView.setVisibility(View.GONE);
            getChildAt(0).setBackgroundColor(getResources().getColor(R.color.transparent_white));
            txtContentName.setTextColor(getResources().getColor(R.color.gray));
            txtContentName.setTypeface(null, Typeface.NORMAL);
        }
    }

    /**
     * This is an overload, not View.setSelected(boolean), and it only restyles the row. Parents
     * get the setHeader(true) look whatever selected says. Children get the blue drawable
     * background with white text when selected, or the translucent background with gray text
     * otherwise.
     */
    public void setSelected(boolean selected, boolean isParent) {
        if (isParent) {
                getChildAt(0).setBackgroundColor(0);
                txtContentName.setTextColor(getResources().getColor(R.color.reader_blue));
                txtContentName.setTypeface(null, Typeface.ITALIC);
        } else {
            if (!selected) {
                getChildAt(0).setBackgroundColor(getResources().getColor(R.color.transparent_white));
                txtContentName.setTextColor(getResources().getColor(R.color.gray));
            } else {
                getChildAt(0).setBackgroundResource(R.drawable.blue_background_normal);
                txtContentName.setTextColor(getResources().getColor(R.color.white));
            }
            txtContentName.setTypeface(null, Typeface.NORMAL);
        }
    }

}
