/*
 * Renders one event entry: a title, start and end dates, a device name, and icons for selection
 * and subscription. The constructor inflates the layout, caches every child view and snapshots the
 * text colours each label had in the layout. setEnabled relies on those snapshots: it restores
 * them before greying the labels, so turning enabled off and on again brings back the original
 * colours instead of leaving the labels gray.
 */
package ralmetix.MyFair.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.R;

import java.util.Date;

public class EventView extends LinearLayout {

    private TextView txtEventTitle;
    private TextView txtEventStartDate;
    private TextView txtEventEndDate;
    private TextView txtStartDateTitle;
    private TextView txtEndDateTitle;
    private ImageView imgSelectedEvent;
    private ImageView imgSubIndicator;
    private TextView txtDeviceName;
    /**
     * Original ColorStateLists captured in the constructor; they must be read before any
     * setTextColor call replaces them.
     */
    private ColorStateList titleColors;
    private ColorStateList startDateColors;
    private ColorStateList endDateColors;
    private ColorStateList startDateTitleColors;
    private ColorStateList endDateTitleColors;

    public EventView(Context context) {
        super(context);
        inflate(context, R.layout.event_view, this);
        txtEventTitle = (TextView) findViewById(R.id.txtEventTitle);
        txtEventStartDate = (TextView) findViewById(R.id.txtEventStartDate);
        txtEventEndDate = (TextView) findViewById(R.id.txtEventEndDate);
        txtStartDateTitle = (TextView) findViewById(R.id.txtStartDateTitle);
        txtEndDateTitle = (TextView) findViewById(R.id.txtEndDateTitle);
        imgSelectedEvent = (ImageView) findViewById(R.id.imgSelectedEvent);
        imgSubIndicator = (ImageView) findViewById(R.id.imgSubIndicator);
        txtDeviceName = (TextView) findViewById(R.id.txtDeviceName);
        titleColors = txtEventTitle.getTextColors();
        startDateColors = txtEventStartDate.getTextColors();
        endDateColors = txtEventEndDate.getTextColors();
        startDateTitleColors = txtStartDateTitle.getTextColors();
        endDateTitleColors = txtEndDateTitle.getTextColors();
    }

    public void setEventTitle(String title) {
        txtEventTitle.setText(title != null ? title : "");
    }

    /**
     * A null date clears the field. Formatting goes through the shared CommonHelper.sdf_date, and
     * any exception is only printed, leaving the previous text.
     */
    public void setStartDate(Date date) {
        try	{
            txtEventStartDate.setText(date != null ? CommonHelper.sdf_date.format(date) : "");
        }
        catch(Exception ex )  {
            ex.printStackTrace();
        }
    }

    public void setEndDate(Date date) {
        try	{
            txtEventEndDate.setText(date != null ? CommonHelper.sdf_date.format(date): "");
        }
        catch(Exception ex )  {
            ex.printStackTrace();
        }
    }

    /**
     * Only shows or hides the selection icon. super.setSelected is not called, so the view's own
     * selected state and any state-dependent drawables are left unchanged.
     */
    @Override
    public void setSelected(boolean isSelected) {
        try	{
            if (isSelected) {
                imgSelectedEvent.setVisibility(VISIBLE);
            } else {
                imgSelectedEvent.setVisibility(GONE);
            }
        }
        catch(Exception ex )  {
            ex.printStackTrace();
        }
    }

    /**
     * GONE rather than INVISIBLE, so a hidden icon gives up its space.
     */
    public void setSubscriptionIndicator(boolean isSubscribed) {
        try	{
            if (isSubscribed) {
                imgSubIndicator.setVisibility(VISIBLE);
            } else {
                imgSubIndicator.setVisibility(GONE);
            }
        }
        catch(Exception ex )  {
            ex.printStackTrace();
        }
    }

    public void setDeviceNameLabel(String name) {
        try {
            txtDeviceName.setText(name);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The restore must come first because setTextColor with a flat colour discards the state list;
     * without it, a label greyed once would stay gray after re-enabling. The super call sits
     * outside the try, so the container's enabled state is updated even if a child step fails.
     */
    @Override
    public void setEnabled(boolean enabled) {
        try {
            txtEventTitle.setEnabled(enabled);
            txtEventTitle.setTextColor(titleColors);
            txtEventStartDate.setEnabled(enabled);
            txtEventStartDate.setTextColor(startDateColors);
            txtEventEndDate.setEnabled(enabled);
            txtEventEndDate.setTextColor(endDateColors);
            txtStartDateTitle.setEnabled(enabled);
            txtStartDateTitle.setTextColor(startDateTitleColors);
            txtEndDateTitle.setEnabled(enabled);
            txtEndDateTitle.setTextColor(endDateTitleColors);
            if (!enabled) {
                txtEventTitle.setTextColor(getResources().getColor(R.color.disabled_gray));
                txtEventStartDate.setTextColor(getResources().getColor(R.color.disabled_gray));
                txtEventEndDate.setTextColor(getResources().getColor(R.color.disabled_gray));
                txtStartDateTitle.setTextColor(getResources().getColor(R.color.disabled_gray));
                txtEndDateTitle.setTextColor(getResources().getColor(R.color.disabled_gray));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.setEnabled(enabled);
    }
}
