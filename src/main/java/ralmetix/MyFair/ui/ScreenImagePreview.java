/*
 * Shows the image answers stored for one question of one answer set, which it identifies by the
 * UUID and title extras on the starting intent. onCreate binds the views and starts
 * ImageAnswerFetcher, which shows a progress dialog, loads the answers from the cache manager off
 * the UI thread, and then fills the gallery or closes the screen. Tapping a gallery item decodes
 * that answer's bytes into previewImage and shows it. The rotate handler turns the preview
 * container in 90-degree steps, tracked in currentRotation, which each new selection resets.
 * onDestroy nulls the view fields, and the fetcher checks this before touching the UI.
 */
package ralmetix.MyFair.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ralmetix.AndroidHelper.DisplayablesHelper;
import ralmetix.MyFair.CommonHelper;
import ralmetix.MyFair.R;
import ralmetix.MyFair.model.ImageAnswer;
import ralmetix.Questionnaires.adapters.ImagePreviewAdapter;

import java.util.UUID;

/**
 * Represents the screen where the user can view the stored image answers.
 *
 */
public class ScreenImagePreview extends Activity {

	//Keys used to fill the required extras to this screen
	public static final String EXTRA_ANSWERSET_ID = "EXTRA_ANSWERSET_ID";
	public static final String EXTRA_QUESTION_ID = "EXTRA_QUESTION_ID";
	public static final String EXTRA_QUESTION_TITLE = "EXTRA_QUESTION_TITLE";
	
	/**
	 * Both IDs stay null when their extra is missing; the fetcher then returns null and the screen
	 * closes with a toast.
	 */
	private UUID answerSetID;
	private UUID questionID;
	/**
	 * Holds the only decoded preview; it is recycled before the next item is decoded, so one full
	 * bitmap is kept at a time.
	 */
	private Bitmap previewImage = null;
	private TextView txtTitle;
	private ImageView imgPreview;
	private Gallery gallery;
	private RelativeLayout previewContainer;
	private RelativeLayout topContainer;
	
	/**
	 * Always one of 0, 90, 180 or 270 degrees, and the start angle of the next rotate animation.
	 */
	private int currentRotation;
	
	//Progress Dialog ID
	public final static int PROGRESS_DIALOG_ID = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is printed and the activity finishes rather than showing a
		// half-built screen.
		try {
			setContentView(R.layout.form_image_answer_preview);
			super.onCreate(savedInstanceState);
	
			txtTitle = (TextView)findViewById(R.id.txtTitle);
			imgPreview = (ImageView)findViewById(R.id.imgPreview);
			gallery = (Gallery)findViewById(R.id.gallery);
			previewContainer = (RelativeLayout)findViewById(R.id.previewContainer);
			topContainer = (RelativeLayout)findViewById(R.id.topContainer);
			
			//Check the required extras
			if (getIntent().hasExtra(EXTRA_ANSWERSET_ID))
				answerSetID = (UUID) getIntent().getSerializableExtra(EXTRA_ANSWERSET_ID);
			if (getIntent().hasExtra(EXTRA_QUESTION_ID))
				questionID = (UUID) getIntent().getSerializableExtra(EXTRA_QUESTION_ID);
			if (getIntent().hasExtra(EXTRA_QUESTION_TITLE))
				txtTitle.setText(getIntent().getStringExtra(EXTRA_QUESTION_TITLE));

			//Fetch the stored image answers
			ImageAnswerFetcher fetcherTask = new ImageAnswerFetcher();
			// The fetch runs in the background; the progress dialog appears in onPreExecute before
			// it starts.
			fetcherTask.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only PROGRESS_DIALOG_ID builds a dialog; any other id returns null.
		ProgressDialog dialog = null;
		switch (id) {
			case PROGRESS_DIALOG_ID:
				dialog = DisplayablesHelper.createProgressDialog(this, getString(R.string.WAIT_PROMPT), getString(R.string.DIALOG_LOAD_IMAGE_PREVIEWS_PROMPT),true);
			
				break;
		}
		return dialog;
	}
	
	/**
	 * Takes a View so it can be bound as a click handler.
	 */
	public void closePreview(View v) {
		finish();
	}
	
	public void rotateImage(View v) {
		try {
			//Create animation for rotating the image
			RotateAnimation anim = new RotateAnimation(currentRotation, currentRotation + 90, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			// The modulo keeps the stored angle in range: from 270 the animation runs 270 to 360,
			// the field becomes 0, and the next turn runs 0 to 90, which looks the same on screen.
			currentRotation = (currentRotation + 90) % 360;
			//Set interpolator (link between time and transformation progress) so that the rotate motion is done in 
			//steady pace (as if it is a rotating wheel)
			anim.setInterpolator(new LinearInterpolator());
			//Setting duration of the animation in milliseconds
			anim.setDuration(600);
			// Fill-after keeps the rotated pose after the 600 ms animation; without it the
			// container would snap back upright while currentRotation had already advanced.
			anim.setFillEnabled(true);
			anim.setFillAfter(true);
			//Perform the animation on the required layout.
			previewContainer.startAnimation(anim);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private class ImageAnswerFetcher extends AsyncTask<Void, Void, ImageAnswer[]> {
		@Override
		protected void onPreExecute() {
			showDialog(PROGRESS_DIALOG_ID);
			super.onPreExecute();
		}
		
		@Override
		protected ImageAnswer[] doInBackground(Void... params) {
			try { 

				// Both IDs are required; without either the task returns null.
				if (answerSetID != null && questionID != null) {
					// The lookup is keyed by CommonHelper.CompanyID, the selected event's
					// activation code string, the answer set and the question.
					ImageAnswer[] imageAnswers = CommonHelper.getCacheManager().getImageAnswers(CommonHelper.CompanyID, CommonHelper.getSelectedEvent().getActivationCode().getActivationCode(), answerSetID, questionID);
					return imageAnswers;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(final ImageAnswer[] result) {
			// removeDialog discards the dialog, so the next showDialog builds a new one through
			// onCreateDialog. Nothing is done once onDestroy has cleared the views.
			if (gallery == null)
				return;
			removeDialog(PROGRESS_DIALOG_ID);
			// A null or empty array closes the screen with a toast instead of showing an empty
			// gallery.
			if (result != null && result.length > 0) {
				gallery.setAdapter(new ImagePreviewAdapter(getApplicationContext(), result));
				gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						if (previewImage != null) {
							//Garbage collect old images
							previewImage.recycle();
							previewImage = null;
						}
						try {
							// Clearing the fill-after animation shows the new image upright,
							// matching the reset of currentRotation to 0.
							previewContainer.clearAnimation();
							currentRotation = 0;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// Asks the decoder to allow the bitmap's pixel memory to be purged by the
						// system.
						opts.inPurgeable = true;
						byte[] photoArray = ((ImageAnswer) gallery.getAdapter().getItem(position)).getImage();
						// The bytes come from the tapped adapter item; decodeByteArray returns
						// null for undecodable data, which leaves the image view empty.
						previewImage = BitmapFactory.decodeByteArray(photoArray, 0, photoArray.length, opts);
						imgPreview.setImageBitmap(previewImage);

						System.gc();
						topContainer.invalidate();
						topContainer.refreshDrawableState();
					}
				});
				// Simulates a tap on position 0 so the first image shows as soon as the gallery is
				// filled.
				gallery.performItemClick(null, 0, 0);
			} else {
				finish();
				Toast.makeText(getApplicationContext(), getString(R.string.UNABLE_TO_LOAD_IMAGE_PREVIEWS_MSG), Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		try {
			//Clean up resources
			answerSetID = null;
			questionID = null;
			if (previewImage != null) 
				previewImage = null;
			txtTitle = null;
			imgPreview = null;
			gallery = null;
			// Nulling gallery is what onPostExecute checks, so a fetch that finishes after
			// destruction does nothing.
			previewContainer.removeAllViews();
			previewContainer = null;
			topContainer.removeAllViews();
			topContainer = null;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.gc();
		super.onDestroy();
	}
}
