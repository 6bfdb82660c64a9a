/*
 * Shows image files, named in a shared Vector, as thumbnails in a Gallery, with each file decoded
 * off the UI thread. getView frees the old bitmap of a recycled view and calls loadBitmap.
 * loadBitmap puts a placeholder AsyncDrawable in the view that weakly holds a BitmapWorkerTask.
 * The task decodes a scaled, EXIF-rotated copy of the file in getReducedBitmapFromFile. On
 * completion it shows the result only if the view's drawable still points at that same task, so a
 * view reused for another position never shows a stale image.
 */
package ralmetix.Questionnaires.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import ralmetix.MyFair.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Vector;

public class ImageAdapter extends BaseAdapter {
	private Context					context;
	/**
	 * Background resource id read from the first attribute of the PhotoGallery styleable. It falls
	 * back to 0 when the theme sets none.
	 */
	private int						galleryItemsBackground;
	/**
	 * The Vector passed in is kept, not copied, so addNewImage and removeImage change the caller's
	 * list and getCount follows it.
	 */
	private Vector<String>			filenames;
	
	public ImageAdapter (Context c, Vector<String> filenames) {
		this.context = c;
		this.filenames = filenames;
		TypedArray a = context.obtainStyledAttributes(R.styleable.PhotoGallery);
		galleryItemsBackground = a.getResourceId(0, 0);
		a.recycle();
	}

	public int getCount() {
		return filenames.size();
	}

	public String getItem(int position) {
		return filenames.elementAt(position);
	}

	public long getItemId(int position) {
		return -1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {  // if it's not recycled, initialize some attributes
			convertView = new ImageView(context);
		}
		else {
			// A recycled view's bitmap is recycled and its drawable detached before reuse. That
			// bitmap is either the placeholder or a decoded thumbnail, and this frees its memory
			// before a new decode starts.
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
			String		fileName = filenames.elementAt(position);
			// Null or empty names get no load, so a recycled view keeps no drawable, since it was
			// cleared above.
			if(fileName != null && fileName.equalsIgnoreCase("") == false)
				loadBitmap(fileName, (ImageView) convertView);
		}catch(Exception ex){
			ex.printStackTrace();
		}

		return convertView;
	}
	
	public void addNewImage(String filename){
		filenames.add(filename);
	}
	
	public void removeImage(String filename){
		filenames.removeElement(filename);
	}
	
	/**
	 * Starts a decode only when cancelPotentialWork reports no task already loading this same name
	 * into the view. The view gets the placeholder, a fixed 140x140 size, FIT_XY scaling and the
	 * gallery background before the task runs.
	 */
	public void loadBitmap(String fileName, ImageView imageView) {
		if (cancelPotentialWork(fileName, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
			Bitmap placeHolderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.noimage);
			final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), placeHolderBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			imageView.setLayoutParams(new Gallery.LayoutParams(140, 140));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setBackgroundResource(galleryItemsBackground);
			task.execute(fileName);
		}
	}

	/**
	 * Finds the task bound to a view through its AsyncDrawable. It returns null for a null view,
	 * for a drawable of any other type, or once the weak reference to the task has been cleared.
	 */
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
	 * Returns true when a new load should start. A running task for the same name, compared
	 * ignoring case, is kept and false is returned. A task for another name is cancelled. The
	 * task's data is only set once doInBackground starts, so a task that has not yet started is
	 * always cancelled and replaced.
	 */
	public static boolean cancelPotentialWork(String data, ImageView imageView) {
	    boolean 		tRet = true;
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
	    
	    if (bitmapWorkerTask != null) {
	        String 	bitmapData = bitmapWorkerTask.data;
	        // If bitmapData is not yet set or it differs from the new data
	        if (bitmapData != null && bitmapData.equalsIgnoreCase(data)) 
	        	tRet = false;
	        else
	        	bitmapWorkerTask.cancel(true);
	    }
	    
	    return tRet;
	}
	
	/**
	 * Holds the view weakly, so a pending decode does not keep a discarded view in memory.
	 */
	private class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
	    private String data = null;
	    
	    public BitmapWorkerTask(ImageView imageView) {
	        imageViewReference = new WeakReference<ImageView>(imageView);
	    }

	    @Override
	    protected Bitmap doInBackground(String... params) {
	    	Bitmap		bmp = null;
	    	try{
	    		data = params[0];
	    		bmp = ImageAdapter.this.getReducedBitmapFromFile(params[0]);
	    	}catch(Exception ex){
	    		ex.printStackTrace();
	    		bmp = null;
	    	}
	    	return bmp;
	    }

	    @Override
	    protected void onPostExecute(Bitmap bmp) {
	       	// A task that was cancelled after finishing its decode discards the result here
	       	// instead of writing it into the view.
	       	if (isCancelled()) {
	       		bmp = null;
	       	}
	       	if (imageViewReference != null && bmp != null) {
	       		final ImageView imageView = imageViewReference.get();
	       		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
	       		// The identity check drops results for views that have since been given a newer
	       		// task by loadBitmap.
	       		if (imageView != null && this == bitmapWorkerTask) {
	       			imageView.setImageBitmap(bmp);
	       			imageView.setLayoutParams(new Gallery.LayoutParams(140, 140));
	       			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	       			imageView.setBackgroundResource(galleryItemsBackground);
	       		}
	       	}
	    }
	}
	
	/**
	 * Placeholder drawable that carries a weak link to its task. It is the only way
	 * getBitmapWorkerTask finds the task bound to a view.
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

	/**
	 * Reads the file from the BCardReader folder under external storage, decodes it at 1/6 scale
	 * and rotates it upright from its EXIF orientation. It returns null when the name is empty or
	 * nothing decodes.
	 */
	private Bitmap getReducedBitmapFromFile(String fileName){
		InputStream 		is = null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPurgeable = true;
		// Each side is divided by 6, so a 3000x2400 photo decodes to 500x400 pixels, about 1/36 of
		// the full pixel count.
		opts.inSampleSize = 6;
		Bitmap originalBMP = null;
		Bitmap rotatedBMP = null;
		File  tImgFile = null;
		if(fileName != null && fileName.equals("") == false){
			try{
				String			root = Environment.getExternalStorageDirectory().getAbsolutePath();
				tImgFile = new File(root + File.separator + "BCardReader" + File.separator + fileName);
				is = new FileInputStream(tImgFile);
			}catch(FileNotFoundException e){
				e.printStackTrace();
			}
			originalBMP = BitmapFactory.decodeStream(is, null, opts);
		}
		// Starts at 1, which equals ORIENTATION_NORMAL. If the EXIF read fails, no rotation is
		// applied.
		int exifDegree = 1;
		if(tImgFile != null){
			ExifInterface exif;
			try {
				exif = new ExifInterface(tImgFile.getAbsolutePath());
				String exifOrientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
				exifDegree = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				System.out.println(exifOrientation);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	
		if(originalBMP != null){
			int w = originalBMP.getWidth();
			int h = originalBMP.getHeight();
			Matrix mtx = new Matrix();
			// Only the four plain rotation tags change the matrix. Mirrored and undefined
			// orientations fall through with an identity matrix.
			switch (exifDegree) {
			case ExifInterface.ORIENTATION_NORMAL:
				mtx.postRotate(0);
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				mtx.postRotate(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				mtx.postRotate(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				mtx.postRotate(270);
				break;
			}
			// The rotated copy is built from the whole decoded bitmap, with filtering on. With a
			// 90 or 270 degree turn, width and height swap, for example 500x400 becomes 400x500.
			rotatedBMP = Bitmap.createBitmap(originalBMP, 0, 0, w, h, mtx, true);
		}
		
		try{
			if(is != null)
				is.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		
		return rotatedBMP;
	}
}
