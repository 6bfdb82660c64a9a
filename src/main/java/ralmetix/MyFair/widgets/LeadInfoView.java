/*
 * Shows one captured lead: name, company, position, scan time, a salutation icon, and either a
 * details block or an icon showing how the lead was captured. The constructor binds only the views
 * that setDetailsVisibility needs. Each other setter looks up its own view on first use and caches
 * it in a field. The company, position and scan-date setters hide their field on null instead of
 * clearing it.
 */
package ralmetix.MyFair.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralmetix.MyFair.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LeadInfoView extends RelativeLayout {
	private TextView leadNameField;
	private TextView companyNameField;
	private TextView companyPositionField;
	private TextView scanDateField;
	private ImageView salutation;
	private ImageView imgBusinessCard;
	private ImageView imgBadgeInput;
	private RelativeLayout detailsLayout;
	
	/**
	 * Input types for setDetailsVisibility; any other value leaves all three views as they were.
	 */
	public static final int INPUT_STANDARD = 0;
	public static final int INPUT_BUSINESS_CARD = 1;
	public static final int INPUT_BADGE_ID = 2;
	public static final int INPUT_FIRA_VIRTUAL_BADGE = 3;

	public LeadInfoView(Context context) {
		super(context);
		inflate(context, R.layout.lead_info, this);
        this.imgBusinessCard = (ImageView) findViewById(R.id.imgBusinessCard);
        this.imgBadgeInput = (ImageView) findViewById(R.id.imgBadgeInput);
        this.detailsLayout = (RelativeLayout) findViewById(R.id.detailsLayout);
	}
	
	/**
	 * Null parts become empty strings around a single space, so a missing last name leaves a
	 * trailing space and two nulls give just " ".
	 */
	public void setLeadName(String firstName, String lastName) {
		String name = (firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName);
		if(this.leadNameField == null)
			this.leadNameField = (TextView)findViewById(R.id.txtLeadName);
		this.leadNameField.setText(name);
	}
	
	public void setCompanyName(String name) {
		if(this.companyNameField == null)
			this.companyNameField = (TextView)findViewById(R.id.txtCompanyName);
		if(name != null) {
			this.companyNameField.setText(name);
			this.companyNameField.setVisibility(View.VISIBLE);
		}
		else
			this.companyNameField.setVisibility(View.GONE);
	}
	
	public void setCompanyPosition(String position) {
		if(this.companyPositionField == null)
			this.companyPositionField = (TextView)findViewById(R.id.txtTitle);
		if(position != null) {
			this.companyPositionField.setVisibility(View.VISIBLE);
			this.companyPositionField.setText(position);
		}
		else
			this.companyPositionField.setVisibility(View.GONE);
	}
	
	public void setScanDate(Date date) {
		// A new formatter is made on each call and uses the default locale and time zone. The
		// pattern gives year/month/day followed by 24-hour time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		if(this.scanDateField == null)
			this.scanDateField = (TextView)findViewById(R.id.txtScanDate);
		if(date != null) {
			this.scanDateField.setText(sdf.format(date));
			this.scanDateField.setVisibility(View.VISIBLE);
		}
		else
			this.scanDateField.setVisibility(View.GONE);
	}
	
	public void setMaleFemale(Boolean isMale) {
		if(this.salutation == null)
			this.salutation = (ImageView)findViewById(R.id.icon);
		// The old drawable's callback is cleared before it is replaced, so it no longer refers
		// back to this view. A null isMale gets the neutral icon, which also keeps the ternary
		// from unboxing null.
		Drawable current = salutation.getDrawable();
		if(current != null)
			current.setCallback(null);
		salutation.setImageDrawable(null);
		if(isMale == null)
			salutation.setImageResource(R.drawable.user_mystery_red);
		else
			salutation.setImageResource(isMale ? R.drawable.user_male_red : R.drawable.user_female_red);
	}
	
	public void setDetailsVisibility(int inputType) {
		switch(inputType) {
			case INPUT_BUSINESS_CARD: detailsLayout.setVisibility(View.GONE);imgBusinessCard.setVisibility(View.VISIBLE);imgBadgeInput.setVisibility(View.GONE);break;
			case INPUT_BADGE_ID: detailsLayout.setVisibility(View.GONE);imgBusinessCard.setVisibility(View.GONE);imgBadgeInput.setVisibility(View.VISIBLE);break;
            // The virtual badge type falls through to the standard layout.
            case INPUT_FIRA_VIRTUAL_BADGE:
			case INPUT_STANDARD: detailsLayout.setVisibility(View.VISIBLE);imgBusinessCard.setVisibility(View.GONE);imgBadgeInput.setVisibility(View.GONE);break;
		}
	}
}
