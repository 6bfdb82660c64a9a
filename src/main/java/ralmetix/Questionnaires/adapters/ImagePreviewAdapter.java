/*
 * Shows the photo bytes of ImageAnswer items as 150x150 Gallery thumbnails, decoding each image on
 * a background task. getView frees a recycled view's bitmap and calls loadBitmap. loadBitmap
 * installs a placeholder AsyncDrawable that weakly points to a BitmapWorkerTask holding the byte
 * array. When the task finishes, onPostExecute sets the bitmap only while the view's drawable
 * still points to that task, so recycled views never show an image decoded for an older position.
 */
package ralmetix.Questionnaires.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import ralmetix.MyFair.R;
import ralmetix.MyFair.model.ImageAnswer;

import java.lang.ref.WeakReference;

public class ImagePreviewAdapter extends BaseAdapter {
	private Context					context;
	private int						galleryItemsBackground;
	/**
	 * Array passed in by the caller and kept as is. Positions index straight into it.
	 */
	private ImageAnswer[]			images;
	
	public ImagePreviewAdapter(Context c, ImageAnswer[] images) {
		this.context = c;
		this.images = images;
		TypedArray a = context.obtainStyledAttributes(R.styleable.PhotoGallery);
		galleryItemsBackground = a.getResourceId(0, 0);
		a.recycle();
	}

	public int getCount() {
		return images.length;
	}

	public ImageAnswer getItem(int position) {
		return images[position];
	}

	public long getItemId(int position) {
		return -1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)  // if it's not recycled, initialize some attributes
			convertView = new ImageView(context);
		else {
			Drawable d = ((ImageView)convertView).getDrawable();
	        if (d != null) {
	            if (d instanceof BitmapDrawable) {
	                BitmapDrawable bd = (BitmapDrawable) d;
	                bd.getBitmap().recycle();
	            }

	            if (convertView != null) {
	                ((ImageView)convertView).getDrawable().setCallback(null);
	                ((ImageView)convertView).setImageDrawable(null);
	            }
	        }
		}

		System.gc();
		try{
			// Items with no bytes or an empty array start no load, leaving a recycled view with
			// its drawable cleared above.
			if(images[position].getImage() != null && images[position].getImage().length > 0)
				loadBitmap(images[position].getImage(), (ImageView) convertView);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return convertView;
	}
	
	/**
	 * Unlike the file-based adapter, the task gets its data at construction, so
	 * cancelPotentialWork can compare it at once, even before the task runs.
	 */
	public void loadBitmap(byte[] photoBytes, ImageView imageView) {
		if (cancelPotentialWork(photoBytes, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView, photoBytes);
			Bitmap placeHolderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), placeHolderBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			imageView.setLayoutParams(new Gallery.LayoutParams(150, 150));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setBackgroundResource(galleryItemsBackground);
			task.execute();
		}
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
	   if (imageView != null) {
	       final Drawable drawable = imageView.getDrawable();
	       if (drawable instanceof AsyncDrawable) {
	           final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
	           return asyncDrawable.getBitmapWorkerTask();
	       }
	    }
	    return null;
	}

	/**
	 * Returns false, keeping the running task, only when that task holds the very same array
	 * object. Java arrays compare by identity with equals, so equal bytes in a different array
	 * still cancel the old task and start a new one.
	 */
	public static boolean cancelPotentialWork(byte[] data, ImageView imageView) {
	    boolean 		tRet = true;
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
	    
	    if (bitmapWorkerTask != null) {
	        byte[] 	bitmapData = bitmapWorkerTask.data;
	        // If bitmapData differs from the new data
	        if (bitmapData.equals(data)) 
	        	tRet = false;
	        else
	        	bitmapWorkerTask.cancel(true);
	    }
	    
	    return tRet;
	}
	
	/**
	 * Decodes from the bytes given at construction, so it is executed with no parameters.
	 */
	private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
	    private byte[] data = null;
	    
	    public BitmapWorkerTask(ImageView imageView, byte[] photoBytes) {
	        imageViewReference = new WeakReference<ImageView>(imageView);
	        data = photoBytes;
	    }

	    @Override
	    protected Bitmap doInBackground(Void... params) {
	    	Bitmap		bmp = null;
	    	try{
	    		if(data != null){
	    			System.gc();
	    			BitmapFactory.Options opts = new BitmapFactory.Options();
	    			opts.inJustDecodeBounds = true;
	    			// This first pass only fills outWidth and outHeight, without allocating
	    			// pixels.
	    			BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	    			int sample = 1;
	    			// Doubles the sample while halving again still leaves both sides at least 150.
	    			// For 1200x900: 600x450 allows 2, 300x225 allows 4, but 150x112 fails, so the
	    			// sample is 4 and the decode is 300x225.
	    			while (opts.outWidth / (sample * 2) >= 150 && opts.outHeight / (sample * 2) >= 150)
	    				sample *= 2;
	    			opts.inJustDecodeBounds = false;
	    			opts.inSampleSize = sample;
	    			opts.inPurgeable = true;
	    			// The bitmap is decoded at a reduced sample size close to 150x150 before being
	    			// stretched with FIT_XY.
	    			bmp = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	    		}
	    	}catch(Exception ex){
	    		ex.printStackTrace();
	    		bmp = null;
	    	}catch(OutOfMemoryError err){
	    		err.printStackTrace();
	    		bmp = null;
	    	}
	    	return bmp;
	    }

	    @Override
	    protected void onPostExecute(Bitmap bmp) {
	       	if (isCancelled()) {
	       		bmp = null;
	       	}
	       	if (imageViewReference != null && bmp != null) {
	       		final ImageView imageView = imageViewReference.get();
	       		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
	       		// Cancelled tasks, cleared views and views now bound to a newer task are all
	       		// skipped, leaving their current drawable in place.
	       		if (imageView != null && this == bitmapWorkerTask) {
	       			imageView.setImageBitmap(bmp);
	       			imageView.setLayoutParams(new Gallery.LayoutParams(150, 150));
	       			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	       			imageView.setBackgroundResource(galleryItemsBackground);
	       		}
	       	}
	    }
	}
	
	/**
	 * Placeholder bitmap drawable whose weak link to its task is how getBitmapWorkerTask maps a
	 * view to its pending decode.
	 */
	private class AsyncDrawable extends BitmapDrawable {
	    private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

	    public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
	        super(res, bitmap);
	        bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
	    }

	    public BitmapWorkerTask getBitmapWorkerTask() {
	        return bitmapWorkerTaskReference.get();
	    }
	}
}
