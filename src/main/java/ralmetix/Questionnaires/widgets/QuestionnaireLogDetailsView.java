/*
 * Detail row for a logged questionnaire answer. It shows a section title and a question title, and
 * shows answers either as item/answer pairs in two parallel columns or as a bulleted list. It can
 * also show one photo and a badge counting several photos. The add methods only append, so reusing
 * the view for another answer needs removeAnswers, removePhoto and removeMultiPhotoIndicator to
 * clear what was shown before. The decoded bitmap is kept in bmp so it can be recycled when it is
 * replaced or removed.
 */
package ralmetix.Questionnaires.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ralmetix.MyFair.R;

public class QuestionnaireLogDetailsView extends LinearLayout{

	private TextView lblQuestionTitle;
	private ImageView imgPhotoAnswer;
	private TextView lblSectionTitle;
	private LinearLayout layoutItems;
	private LinearLayout layoutAnswers;
	/**
	 * The bitmap currently shown in imgPhotoAnswer, kept so it can be recycled; null when no photo
	 * is held.
	 */
	private Bitmap bmp = null;
	private RelativeLayout multiPhotoLayout;
	private TextView txtNumberOfPhotos;
		
	public QuestionnaireLogDetailsView(Context context) {
		super(context);
		
		View.inflate(context, R.layout.questionlogdetailsview, this);
		
		lblQuestionTitle = (TextView)findViewById(R.id.lblQuestionTitle);
		imgPhotoAnswer = (ImageView)findViewById(R.id.imgPhotoAnswer);
		lblSectionTitle = (TextView)findViewById(R.id.lblSectionTitle);
		layoutItems = (LinearLayout)findViewById(R.id.layoutItems);
		layoutAnswers = (LinearLayout)findViewById(R.id.layoutAnswers);
		multiPhotoLayout = (RelativeLayout)findViewById(R.id.multiPhotoLayout);
		txtNumberOfPhotos = (TextView)findViewById(R.id.txtNumberOfPhotos);
	}
	
	public void setSectionTitle(String sectionTitle)
	{
		lblSectionTitle.setText(sectionTitle);
	}
	
	public void setSectionVisibility(boolean visible)
	{
		// GONE rather than INVISIBLE, so a hidden section title takes no space.
		if(visible)
			lblSectionTitle.setVisibility(TextView.VISIBLE);
		else
			lblSectionTitle.setVisibility(TextView.GONE);
	}
	
	public void setQuestionTitle(String questionTitle)
	{
		lblQuestionTitle.setText(questionTitle);
	}
	
	public void removeAnswers()
	{
		try
		{
			// Clears both columns but leaves their visibility as it was; the add methods set
			// visibility again when content is added.
			layoutItems.removeAllViews();
			layoutAnswers.removeAllViews();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}	
	
	public void removePhoto()
	{
		try
		{
			// The image view is hidden before the bitmap is recycled, so it is not drawn with a
			// released bitmap.
			imgPhotoAnswer.setVisibility(ImageView.GONE);
			if(bmp != null)
			{				
				bmp.recycle();
				bmp = null;
				System.gc();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void removeMultiPhotoIndicator()
	{
		try
		{
			multiPhotoLayout.setVisibility(ImageView.GONE);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void showMultiPhotoIndicator(int numberOfPhotos)
	{
		try
		{
			txtNumberOfPhotos.setText(String.valueOf(numberOfPhotos));
			multiPhotoLayout.setVisibility(ImageView.VISIBLE);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
	}
	
	public void addItemWithAnswer(String itemTitle, String answer)
	{
		try
		{
			// Both columns are made visible together so each item title has its answer beside it;
			// the pairs line up because each call adds one view to each column with the same
			// layout params.
			if(layoutItems.getVisibility() != LinearLayout.VISIBLE) //show items layout
				layoutItems.setVisibility(LinearLayout.VISIBLE);			

			if(layoutAnswers.getVisibility() != LinearLayout.VISIBLE) //show answers layout
				layoutAnswers.setVisibility(LinearLayout.VISIBLE);
			
			LinearLayout.LayoutParams lparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lparams.setMargins(0, 0, 0, 0);
			
			TextView txtItem = new TextView(getContext());
			TextView txtAnswer = new TextView(getContext());
			
			txtItem.setLayoutParams(lparams);
			txtAnswer.setLayoutParams(lparams);
			
			txtItem.setTextColor(Color.parseColor("#FFFFFF"));
			txtAnswer.setTextColor(Color.parseColor("#FFFFFF"));
			
			// Items get a bullet prefix, e.g. "Size" shows as "•Size".
			txtItem.setText("•" + itemTitle);
			txtAnswer.setText(answer);
			
			layoutItems.addView(txtItem);
			layoutAnswers.addView(txtAnswer);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void addAnswer(String answer)
	{
		LinearLayout.LayoutParams lparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lparams.setMargins(0, 0, 0, 5);
		
		TextView lblAnswer = new TextView(getContext());
		lblAnswer.setLayoutParams(lparams);
		lblAnswer.setText("•" + answer);
		
		lblAnswer.setTextColor(Color.parseColor("#FFFFFF"));
		
		// Single-column mode: the bulleted answer goes into layoutItems and the answers column is
		// hidden. Any answers added earlier by addItemWithAnswer stay hidden until that method is
		// called again.
		if(layoutItems.getVisibility() != LinearLayout.VISIBLE) //show items layout
			layoutItems.setVisibility(LinearLayout.VISIBLE);
		
		//hide the answers' layout
		layoutAnswers.setVisibility(LinearLayout.GONE);
		
		layoutItems.addView(lblAnswer);
	}
	
	public void addPhoto(byte[] photoArray, boolean shrink)
	{
		try
		{			
			// The previous bitmap is released before the next one is decoded, so only one is held
			// at a time.
			if(bmp != null)
			{
				bmp.recycle();
				bmp = null;
			}
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
		    opts.outHeight = 120;
		    opts.outWidth = 120;
		    opts.inPurgeable = true;
		    
		    if(shrink)
		    {
		    	// With shrink, an inSampleSize of 4 decodes at a quarter of the width and height,
		    	// so a 1600x1200 photo becomes 400x300.
		    	opts.inSampleSize = 4;
		    }
		    
		    // decodeByteArray returns null for bytes it cannot decode, and the view is then shown
		    // with no image; a null array throws and is caught below.
		    bmp = BitmapFactory.decodeByteArray(photoArray , 0, photoArray.length, opts);
			
		    imgPhotoAnswer.setVisibility(ImageView.VISIBLE);
			imgPhotoAnswer.setImageBitmap(bmp);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void showPhoto(View v)
	{
	}
}
